/*
 * Keeps the arenas in memory keyed by lowercase name and stores them in arenas.yml in the plugin
 * data folder: load replaces the map with the file's contents and every change rewrites the whole
 * file. Each arena is saved under arenas.<name> with its world, disabled and region-restore flags,
 * the numbered spawns and both region corners, so it comes back unchanged after a restart. Spawns
 * must be set in order, and region corners must lie in the arena's world.
 */
package capy.cduels.data;

import capy.cduels.CDuels;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class ArenaManager {
    private final CDuels plugin;
    private final File file;
    /**
     * Keyed by lowercase name so lookups ignore case; insertion order is the order of getArenas
     * and of the saved file.
     */
    private final Map<String, Arena> arenas = new LinkedHashMap<>();

    public ArenaManager(CDuels plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "arenas.yml");
        load();
    }

    /**
     * A missing file or arenas section leaves no arenas. A spawn or corner whose world is not
     * loaded is read with no world, so it does not count as set for readiness.
     */
    public void load() {
        arenas.clear();
        ConfigurationSection root = YamlConfiguration.loadConfiguration(file).getConfigurationSection("arenas");
        if (root == null) {
            return;
        }
        for (String name : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(name);
            if (section == null) {
                continue;
            }
            Arena arena = new Arena(name, section.getString("world"));
            arena.setDisabled(section.getBoolean("disabled", false));
            arena.setRegionRestoreEnabled(section.getBoolean("region-restore", true));
            ConfigurationSection spawns = section.getConfigurationSection("spawns");
            if (spawns != null) {
                for (String key : spawns.getKeys(false)) {
                    try {
                        arena.setPlayerSpawn(Integer.parseInt(key), readLocation(spawns.getConfigurationSection(key)));
                    } catch (NumberFormatException ignored) {
                        // Keys that are not spawn numbers are skipped.
                    }
                }
            }
            arena.setRegionCorner(1, readLocation(section.getConfigurationSection("corners.1")));
            arena.setRegionCorner(2, readLocation(section.getConfigurationSection("corners.2")));
            arenas.put(name.toLowerCase(), arena);
        }
    }

    /**
     * A write failure is logged, not thrown.
     */
    public void save() {
        YamlConfiguration yml = new YamlConfiguration();
        yml.createSection("arenas");
        for (Arena arena : arenas.values()) {
            String base = "arenas." + arena.getName();
            yml.set(base + ".world", arena.getWorldName());
            yml.set(base + ".disabled", arena.isDisabled());
            yml.set(base + ".region-restore", arena.isRegionRestoreEnabled());
            for (Map.Entry<Integer, Location> spawn : arena.getPlayerSpawns().entrySet()) {
                writeLocation(yml, base + ".spawns." + spawn.getKey(), spawn.getValue(), arena.getWorldName());
            }
            writeLocation(yml, base + ".corners.1", arena.getRegionCorner(1), arena.getWorldName());
            writeLocation(yml, base + ".corners.2", arena.getRegionCorner(2), arena.getWorldName());
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save arenas.yml: " + e.getMessage());
        }
    }

    public List<Arena> getArenas() {
        return new ArrayList<>(arenas.values());
    }

    public Arena getArena(String name) {
        return name == null ? null : arenas.get(name.toLowerCase());
    }

    public List<String> getArenaNames() {
        List<String> names = new ArrayList<>();
        for (Arena arena : arenas.values()) {
            names.add(arena.getName());
        }
        return names;
    }

    /**
     * An arena with the same name in any case is replaced by the new, empty one.
     */
    public void createArena(String name, World world) {
        arenas.remove(name.toLowerCase());
        arenas.put(name.toLowerCase(), new Arena(name, world.getName()));
        save();
    }

    public boolean removeArena(String name) {
        if (arenas.remove(name.toLowerCase()) == null) {
            return false;
        }
        save();
        return true;
    }

    public boolean setDisabled(String name, boolean disabled) {
        Arena arena = getArena(name);
        if (arena == null) {
            return false;
        }
        arena.setDisabled(disabled);
        save();
        return true;
    }

    /**
     * Spawns are set in order: spawn 3 is refused (false) until spawn 2 exists. Spawn 1 and spawns
     * that already exist can always be set again.
     */
    public boolean updateSpawn(String name, int number, Location location) {
        Arena arena = getArena(name);
        if (arena == null || number < 1 || (number > 1 && arena.getPlayerSpawn(number - 1) == null)) {
            return false;
        }
        arena.setPlayerSpawn(number, location);
        save();
        return true;
    }

    /**
     * Refused (false) for an unknown arena, a corner number other than 1 or 2, or a location
     * outside the arena's world.
     */
    public boolean updateRegionCorner(String name, int number, Location location) {
        Arena arena = getArena(name);
        if (arena == null || (number != 1 && number != 2) || location == null || location.getWorld() == null
                || !location.getWorld().getName().equals(arena.getWorldName())) {
            return false;
        }
        arena.setRegionCorner(number, location);
        save();
        return true;
    }

    private static Location readLocation(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        World world = Bukkit.getWorld(section.getString("world", ""));
        return new Location(world, section.getDouble("x"), section.getDouble("y"), section.getDouble("z"),
                (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }

    /**
     * A location with no loaded world is written under the fallback world name.
     */
    private static void writeLocation(YamlConfiguration yml, String path, Location location, String fallbackWorld) {
        if (location == null) {
            return;
        }
        yml.set(path + ".world", location.getWorld() == null ? fallbackWorld : location.getWorld().getName());
        yml.set(path + ".x", location.getX());
        yml.set(path + ".y", location.getY());
        yml.set(path + ".z", location.getZ());
        yml.set(path + ".yaw", location.getYaw());
        yml.set(path + ".pitch", location.getPitch());
    }
}
