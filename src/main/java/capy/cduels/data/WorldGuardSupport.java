/*
 * Checks whether WorldGuard is available and whether a location lies in a named region, using
 * reflection so this class loads without WorldGuard classes present. isInsideRegion gets the
 * region container from the WorldGuard singleton and converts the Bukkit location through
 * WorldEdit's BukkitAdapter. It then queries the regions at that point and compares their ids with
 * the wanted name, ignoring case.
 */
package capy.cduels.data;

import java.lang.reflect.Method;
import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class WorldGuardSupport {
    private WorldGuardSupport() {
    }

    public static boolean isEnabled(PluginManager pluginManager) {
        Plugin plugin = pluginManager.getPlugin("WorldGuard");
        return plugin != null && plugin.isEnabled();
    }

    public static boolean isInsideRegion(Location location, String regionName) {
        // A null location, a null world or a blank region name means no region limit, so the check
        // passes.
        if (location == null || location.getWorld() == null || regionName == null || regionName.isBlank()) {
            return true;
        }

        try {
            Class<?> worldGuardClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object worldGuard = worldGuardClass.getMethod("getInstance").invoke(null);
            Object platform = worldGuardClass.getMethod("getPlatform").invoke(worldGuard);
            Object regionContainer = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Object query = regionContainer.getClass().getMethod("createQuery").invoke(regionContainer);

            Class<?> bukkitAdapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            Method adaptMethod = bukkitAdapterClass.getMethod("adapt", Location.class);
            Object adapted = adaptMethod.invoke(null, location);

            // getMethod needs an exact parameter type match, so the lookup uses the runtime class
            // of the converted location.
            Object applicableRegions = query.getClass().getMethod("getApplicableRegions", adapted.getClass())
                .invoke(query, adapted);
            Object regions = applicableRegions.getClass().getMethod("getRegions").invoke(applicableRegions);
            if (!(regions instanceof Iterable<?> iterable)) {
                return false;
            }

            Iterator<?> iterator = iterable.iterator();
            while (iterator.hasNext()) {
                Object region = iterator.next();
                Method getId = region.getClass().getMethod("getId");
                Object id = getId.invoke(region);
                if (id != null && regionName.equalsIgnoreCase(id.toString())) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
