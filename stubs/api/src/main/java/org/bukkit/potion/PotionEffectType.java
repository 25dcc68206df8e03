/* Stand-in for the Bukkit server API: a kind of potion effect, known by name. */
package org.bukkit.potion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new ConcurrentHashMap<>();

    public static final PotionEffectType SPEED = register("SPEED");
    public static final PotionEffectType REGENERATION = register("REGENERATION");
    public static final PotionEffectType FIRE_RESISTANCE = register("FIRE_RESISTANCE");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType register(String name) {
        PotionEffectType type = new PotionEffectType(name);
        BY_NAME.put(name, type);
        return type;
    }

    public static PotionEffectType getByName(String name) {
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
