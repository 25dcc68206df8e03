/*
 * Stand-in for the Bukkit server API: YAML configuration on snakeyaml. Nested maps become sections.
 * An item stack, and the item meta inside it, is written as its serialize() map headed by its type
 * name under "==" (the names real servers write) and read back through that type's deserialize.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.StandInItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";
    private static final String ITEM_STACK = "org.bukkit.inventory.ItemStack";
    private static final String ITEM_META = "ItemMeta";
    /**
     * Only these two saved type names can be read back. Real Bukkit reads any class registered
     * with ConfigurationSerialization under its alias, so a saved value of another type, such as a
     * location or vector, fails here with an InvalidConfigurationException.
     */
    private static final Map<String, Function<Map<String, Object>, Object>> READERS = Map.of(
            ITEM_STACK, ItemStack::deserialize,
            ITEM_META, StandInItemMeta::deserialize);
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setWidth(Integer.MAX_VALUE);
        LoaderOptions loader = new LoaderOptions();
        // Region snapshots can be longer than snakeyaml's default limit.
        loader.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    protected char pathSeparator() {
        return options.pathSeparator;
    }

    @Override
    public String saveToString() {
        Object tree = toYaml(this);
        return ((Map<?, ?>) tree).isEmpty() ? "" : yaml().dump(tree);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        try {
            Object tree = yaml().load(contents);
            if (tree != null && !(tree instanceof Map)) {
                throw new InvalidConfigurationException("the text is not a map of keys to values");
            }
            clear();
            if (tree != null) {
                fill(this, (Map<?, ?>) tree);
            }
        } catch (YAMLException | IllegalArgumentException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    /** Maps without a type name become sections; everything else is set as read. */
    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child && !child.containsKey(TYPE_KEY)) {
                fill(section.createSection(String.valueOf(key)), child);
            } else {
                section.set(String.valueOf(key), fromYaml(value));
            }
        });
    }

    private static Object fromYaml(Object value) {
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(entry -> result.add(fromYaml(entry)));
            return result;
        }
        if (!(value instanceof Map<?, ?> map)) {
            return value;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, entry) -> result.put(String.valueOf(key), fromYaml(entry)));
        Object type = result.remove(TYPE_KEY);
        if (type == null) {
            return result;
        }
        Function<Map<String, Object>, Object> reader = READERS.get(type.toString());
        if (reader == null) {
            throw new IllegalArgumentException("unknown saved type " + type);
        }
        return reader.apply(result);
    }

    private static Object toYaml(Object value) {
        if (value instanceof MemorySection section) {
            Map<String, Object> result = new LinkedHashMap<>();
            section.getKeys(false).forEach(key -> result.put(key, toYaml(section.get(key, null))));
            return result;
        }
        if (value instanceof ConfigurationSerializable object) {
            Map<String, Object> result = new LinkedHashMap<>();
            // Every serializable value other than an item stack is tagged ItemMeta here, whatever
            // its class. Real Bukkit writes each class's own registered alias.
            result.put(TYPE_KEY, object instanceof ItemStack ? ITEM_STACK : ITEM_META);
            object.serialize().forEach((key, entry) -> result.put(key, toYaml(entry)));
            return result;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            map.forEach((key, entry) -> result.put(key, toYaml(entry)));
            return result;
        }
        if (value instanceof Object[] array) {
            value = Arrays.asList(array);
        }
        if (value instanceof Iterable<?> iterable) {
            List<Object> result = new ArrayList<>();
            iterable.forEach(entry -> result.add(toYaml(entry)));
            return result;
        }
        return value;
    }

    /** A missing file gives an empty configuration; an unreadable one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // nothing saved yet
        } catch (IOException | InvalidConfigurationException e) {
            logger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            logger().log(Level.SEVERE, "Cannot load configuration from a reader", e);
        }
        return config;
    }

    private static Logger logger() {
        return Bukkit.getServer() != null ? Bukkit.getLogger() : Logger.getLogger("Bukkit");
    }
}
