/*
 * Stand-in for the Bukkit server API: a configuration section keeping its values in insertion order.
 * Each path separator (a dot unless the root sets another) steps into a nested section. A value
 * missing here is looked up under the same full path in the defaults of the root, and a typed
 * getter whose value has another type gives its default instead.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final MemorySection root;
    /** Path of this section from the root with a trailing separator; empty for the root. */
    private final String prefix;
    /** Read when a value is missing; only the root's is used. */
    protected ConfigurationSection defaults;

    protected MemorySection() {
        this.root = this;
        this.prefix = "";
    }

    private MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.prefix = parent.prefix + key + root.pathSeparator();
    }

    /** The character that steps into a nested section in a path; the root's decides. */
    protected char pathSeparator() {
        return '.';
    }

    /** The section holding the path's last key, or null when one on the way is missing and create is false. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        char separator = root.pathSeparator();
        for (int dot = path.indexOf(separator); dot >= 0; dot = path.indexOf(separator, start)) {
            String key = path.substring(start, dot);
            Object child = section.values.get(key);
            if (!(child instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                child = new MemorySection(section, key);
                section.values.put(key, child);
            }
            section = (MemorySection) child;
            start = dot + 1;
        }
        return section;
    }

    private String lastKey(String path) {
        return path.substring(path.lastIndexOf(root.pathSeparator()) + 1);
    }

    private Object defaultValue(String path) {
        return root.defaults == null ? null : root.defaults.get(prefix + path);
    }

    protected void clear() {
        values.clear();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection child) {
                child.getKeys(true).forEach(inner -> keys.add(key + root.pathSeparator() + inner));
            }
        });
        return keys;
    }

    @Override
    public Object get(String path) {
        return get(path, defaultValue(path));
    }

    public Object get(String path, Object def) {
        MemorySection holder = holder(path, false);
        Object value = holder == null ? null : holder.values.get(lastKey(path));
        return value == null ? def : value;
    }

    /** A null value removes the key. */
    @Override
    public void set(String path, Object value) {
        MemorySection holder = holder(path, value != null);
        if (holder == null) {
            return;
        }
        if (value == null) {
            holder.values.remove(lastKey(path));
        } else {
            holder.values.put(lastKey(path), value);
        }
    }

    /** A new empty section, replacing whatever stood at the path. */
    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection holder = holder(path, true);
        MemorySection section = new MemorySection(holder, lastKey(path));
        holder.values.put(lastKey(path), section);
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = defaultValue(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    /** The value if it is a number, else the given default if that is one, else zero. */
    private Number number(String path, Object def) {
        return get(path, def) instanceof Number value ? value : def instanceof Number fallback ? fallback : 0;
    }

    public int getInt(String path) {
        return number(path, defaultValue(path)).intValue();
    }

    @Override
    public int getInt(String path, int def) {
        return number(path, def).intValue();
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path) {
        return number(path, defaultValue(path)).doubleValue();
    }

    @Override
    public double getDouble(String path, double def) {
        return number(path, def).doubleValue();
    }

    @Override
    public long getLong(String path, long def) {
        return number(path, def).longValue();
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> value ? value : def;
    }

    private List<?> list(String path) {
        return getList(path, defaultValue(path) instanceof List<?> def ? def : List.of());
    }

    /** Text, number and boolean entries as text; other entries are left out. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object entry : list(path)) {
            if (entry instanceof String || entry instanceof Number || entry instanceof Boolean) {
                result.add(entry.toString());
            }
        }
        return result;
    }

    /** Number entries and text entries that read as whole numbers; other entries are left out. */
    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        for (Object entry : list(path)) {
            if (entry instanceof Number number) {
                result.add(number.intValue());
            } else if (entry instanceof String text) {
                try {
                    result.add(Integer.parseInt(text.trim()));
                } catch (NumberFormatException ignored) {
                    // not a whole number
                }
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object entry : list(path)) {
            if (entry instanceof Map<?, ?> map) {
                result.add(map);
            }
        }
        return result;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    /**
     * A section missing here but present in the defaults is created empty, so its reads fall back to
     * the defaults.
     */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return defaultValue(path) instanceof ConfigurationSection ? createSection(path) : null;
    }
}
