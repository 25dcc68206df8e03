/* Stand-in for the Bukkit server API: a block position in a world with its type and data. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();
}
