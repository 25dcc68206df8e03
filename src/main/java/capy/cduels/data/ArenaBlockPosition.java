/*
 * A block position inside a world, compared by world name and block coordinates, so two values
 * built from the same block are equal and work as set members and map keys.
 */
package capy.cduels.data;

import org.bukkit.block.Block;

public record ArenaBlockPosition(String world, int x, int y, int z) {
    public static ArenaBlockPosition from(Block block) {
        return new ArenaBlockPosition(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }
}
