/*
 * Stand-in for a block: a position in a world whose type and data are kept by the world.
 */
package capy.stubs.server;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

class BlockImpl implements Block {
    private final WorldImpl world;
    private final int x;
    private final int y;
    private final int z;

    BlockImpl(WorldImpl world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.dataAt(x, y, z).getMaterial();
    }

    public void setType(Material type) {
        world.setData(x, y, z, new BlockDataImpl(type, ""));
    }

    public BlockData getBlockData() {
        return world.dataAt(x, y, z);
    }

    public void setBlockData(BlockData data) {
        world.setData(x, y, z, (BlockDataImpl) data);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        // applyPhysics is ignored because this stub has no block physics, whereas Bukkit with
        // false skips the neighbour updates.
        setBlockData(data);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockImpl b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + x + "," + y + "," + z + "=" + getType() + "}";
    }
}
