/*
 * Stand-in for a world: block types by position (AIR by default, STONE below y=0) and a spawn location.
 */
package capy.stubs.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;

public class WorldImpl implements World {
    private final StandInServer server;
    private final String name;
    private final Map<List<Integer>, BlockDataImpl> blocks = new HashMap<>();

    WorldImpl(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    BlockDataImpl dataAt(int x, int y, int z) {
        BlockDataImpl data = blocks.get(List.of(x, y, z));
        return data != null ? data : new BlockDataImpl(y < 0 ? Material.STONE : Material.AIR, "");
    }

    void setData(int x, int y, int z, BlockDataImpl data) {
        blocks.put(List.of(x, y, z), data);
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new BlockImpl(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * A fixed point, where a Bukkit world returns its own spawn location, which can be changed.
     */
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 0, 0.5);
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        Entity entity;
        // Only Firework can be spawned in this stub; any other class throws
        // IllegalArgumentException, while Bukkit spawns other entity types too.
        if (type == Firework.class) {
            entity = new FireworkImpl(location);
        } else {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        }
        server.print("[spawn] " + entity.getType() + " at " + Console.describe(location));
        return type.cast(entity);
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
