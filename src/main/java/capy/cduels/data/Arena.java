/*
 * One duel arena: its name, the world it was created in, numbered player spawns starting at 1,
 * two optional region corners and the disabled and region-restore flags. Spawns one and two are
 * the first pair, and an arena is ready for N players when spawns 1 to N are all set in a loaded
 * world. The region is the block box between both corners, inclusive, and only counts when both
 * corners are set. ArenaManager creates, changes and saves these objects.
 */
package capy.cduels.data;

import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Location;

public class Arena {
    private final String name;
    private final String worldName;
    /**
     * Spawn number to location; sorted so the saved file lists spawns in order.
     */
    private final Map<Integer, Location> spawns = new TreeMap<>();
    private Location cornerOne;
    private Location cornerTwo;
    private boolean disabled;
    private boolean regionRestoreEnabled = true;

    public Arena(String name, String worldName) {
        this.name = name;
        this.worldName = worldName;
    }

    public String getName() {
        return name;
    }

    public String getWorldName() {
        return worldName;
    }

    /**
     * Returns a copy, so callers cannot move the stored spawn; null when the spawn is unset.
     */
    public Location getPlayerSpawn(int number) {
        Location spawn = spawns.get(number);
        return spawn == null ? null : spawn.clone();
    }

    void setPlayerSpawn(int number, Location location) {
        if (location == null) {
            spawns.remove(number);
        } else {
            spawns.put(number, location.clone());
        }
    }

    Map<Integer, Location> getPlayerSpawns() {
        return spawns;
    }

    public Location getSpawnOne() {
        return getPlayerSpawn(1);
    }

    public Location getSpawnTwo() {
        return getPlayerSpawn(2);
    }

    /**
     * Corner 1 or 2; any other number gives null.
     */
    Location getRegionCorner(int number) {
        Location corner = number == 1 ? cornerOne : number == 2 ? cornerTwo : null;
        return corner == null ? null : corner.clone();
    }

    void setRegionCorner(int number, Location location) {
        Location copy = location == null ? null : location.clone();
        if (number == 1) {
            cornerOne = copy;
        } else if (number == 2) {
            cornerTwo = copy;
        }
    }

    public boolean hasRegion() {
        return cornerOne != null && cornerTwo != null;
    }

    /**
     * True when the location is in the arena world and inside the corner box by block
     * coordinates, edges included; always false without a region.
     */
    public boolean contains(Location location) {
        if (!hasRegion() || !inWorld(location)) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= minX() && x <= maxX() && y >= minY() && y <= maxY() && z >= minZ() && z <= maxZ();
    }

    /**
     * True when the location is in the arena world under the region's lowest block layer.
     */
    public boolean isBelowRegion(Location location) {
        return hasRegion() && inWorld(location) && location.getBlockY() < minY();
    }

    private boolean inWorld(Location location) {
        return location != null && location.getWorld() != null && location.getWorld().getName().equals(worldName);
    }

    int minX() {
        return Math.min(cornerOne.getBlockX(), cornerTwo.getBlockX());
    }

    int maxX() {
        return Math.max(cornerOne.getBlockX(), cornerTwo.getBlockX());
    }

    int minY() {
        return Math.min(cornerOne.getBlockY(), cornerTwo.getBlockY());
    }

    int maxY() {
        return Math.max(cornerOne.getBlockY(), cornerTwo.getBlockY());
    }

    int minZ() {
        return Math.min(cornerOne.getBlockZ(), cornerTwo.getBlockZ());
    }

    int maxZ() {
        return Math.max(cornerOne.getBlockZ(), cornerTwo.getBlockZ());
    }

    public boolean isDisabled() {
        return disabled;
    }

    void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isRegionRestoreEnabled() {
        return regionRestoreEnabled;
    }

    public void setRegionRestoreEnabled(boolean regionRestoreEnabled) {
        this.regionRestoreEnabled = regionRestoreEnabled;
    }

    public boolean isReady() {
        return isReadyForPlayers(2);
    }

    /**
     * Example: with spawns 1, 2 and 3 set, the arena is ready for 2 or 3 players but not for 4.
     * Fewer than two players are checked as two.
     */
    public boolean isReadyForPlayers(int count) {
        for (int number = 1; number <= Math.max(2, count); number++) {
            Location spawn = spawns.get(number);
            if (spawn == null || spawn.getWorld() == null) {
                return false;
            }
        }
        return true;
    }
}
