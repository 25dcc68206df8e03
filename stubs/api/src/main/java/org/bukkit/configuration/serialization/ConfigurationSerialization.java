/*
 * Stand-in for the Bukkit server API: the registry that turns a map carrying an "==" type alias back
 * into its object through the class's static deserialize(Map), valueOf(Map) or a Map constructor.
 */
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.StandInItemMeta;

public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new ConcurrentHashMap<>();

    static {
        registerClass(Location.class);
        registerClass(ItemStack.class);
        registerClass(StandInItemMeta.class, "ItemMeta");
    }

    protected ConfigurationSerialization() {
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        registerClass(clazz, clazz.getName());
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        ALIASES.put(alias, clazz);
    }

    public static void unregisterClass(String alias) {
        ALIASES.remove(alias);
    }

    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        return ALIASES.get(alias);
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> entry : ALIASES.entrySet()) {
            if (entry.getValue() == clazz) {
                return entry.getKey();
            }
        }
        return clazz.getName();
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) {
            throw new IllegalArgumentException("Cannot have null alias");
        }
        Class<? extends ConfigurationSerializable> clazz = ALIASES.get(alias.toString());
        if (clazz == null) {
            try {
                clazz = Class.forName(alias.toString()).asSubclass(ConfigurationSerializable.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
            }
        }
        return deserializeObject(args, clazz);
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> clazz) {
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                try {
                    Method method = clazz.getDeclaredMethod(name, Map.class);
                    if (Modifier.isStatic(method.getModifiers())) {
                        method.setAccessible(true);
                        return clazz.cast(method.invoke(null, args));
                    }
                } catch (NoSuchMethodException ignored) {
                    // try the next form
                }
            }
            Constructor<? extends ConfigurationSerializable> constructor = clazz.getDeclaredConstructor(Map.class);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName(), cause);
        }
    }
}
