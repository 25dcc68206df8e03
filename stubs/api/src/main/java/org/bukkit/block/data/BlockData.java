/* Stand-in for the Bukkit server API: the material and state of a block, as text like minecraft:oak_stairs[facing=north]. */
package org.bukkit.block.data;

public interface BlockData extends Cloneable {
    String getAsString();
}
