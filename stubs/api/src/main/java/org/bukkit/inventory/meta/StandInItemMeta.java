/*
 * Stand-in for the Bukkit server API: the one meta class behind every kind of item. It keeps a display
 * name, lore, skull owner, firework effects and power, and tagged values, and saves them to YAML.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FireworkEffect;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandInItemMeta implements SkullMeta, FireworkMeta, ConfigurationSerializable {
    private String displayName;
    private List<String> lore;
    private UUID owner;
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power;
    private Map<String, Object> data = new LinkedHashMap<>();

    public boolean isEmpty() {
        return displayName == null && lore == null && owner == null && effects.isEmpty() && power == 0 && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer player) {
        // Only the UUID is kept, so the player's name is dropped, unlike Bukkit, which keeps a
        // profile.
        owner = player == null ? null : player.getUniqueId();
        return true;
    }

    @Override
    public void addEffect(FireworkEffect effect) {
        effects.add(effect);
    }

    @Override
    public List<FireworkEffect> getEffects() {
        return List.copyOf(effects);
    }

    @Override
    public void setPower(int power) {
        this.power = power;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return new PersistentDataContainer() {
            @Override
            public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
                // The value is stored as given, with no conversion through the type, unlike
                // Bukkit, which stores its primitive form.
                data.put(key.toString(), value);
            }

            @Override
            public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
                Object value = data.get(key.toString());
                // A stored number is narrowed when a Byte is asked for, and a value of any other
                // type gives null, whereas Bukkit throws IllegalArgumentException on such a
                // mismatch.
                if (value instanceof Number number && type.getComplexType() == Byte.class) {
                    value = number.byteValue();
                }
                return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
            }

            @Override
            public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
                return get(key, type) != null;
            }
        };
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.effects = new ArrayList<>(effects);
            copy.data = new LinkedHashMap<>(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta other && Objects.equals(displayName, other.displayName)
                && Objects.equals(lore, other.lore) && Objects.equals(owner, other.owner)
                && power == other.power && effects.size() == other.effects.size() && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, owner, power, data);
    }

    @Override
    public String toString() {
        return serialize().toString();
    }

    /**
     * Firework effects are left out, so they are lost on a save and load, unlike Bukkit's firework
     * meta, which saves them.
     */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        if (lore != null) {
            map.put("lore", lore);
        }
        if (owner != null) {
            map.put("skull-owner", owner.toString());
        }
        if (power != 0) {
            map.put("power", power);
        }
        if (!data.isEmpty()) {
            map.put("data", new LinkedHashMap<>(data));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static StandInItemMeta deserialize(Map<String, Object> args) {
        StandInItemMeta meta = new StandInItemMeta();
        meta.displayName = (String) args.get("display-name");
        if (args.get("lore") instanceof List<?> list) {
            meta.lore = new ArrayList<>();
            list.forEach(line -> meta.lore.add(String.valueOf(line)));
        }
        if (args.get("skull-owner") != null) {
            meta.owner = UUID.fromString(args.get("skull-owner").toString());
        }
        if (args.get("power") instanceof Number number) {
            meta.power = number.intValue();
        }
        if (args.get("data") instanceof Map<?, ?> map) {
            meta.data.putAll((Map<String, Object>) map);
        }
        return meta;
    }
}
