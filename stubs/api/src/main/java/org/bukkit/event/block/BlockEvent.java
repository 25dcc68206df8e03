/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public abstract class BlockEvent extends CancellableEvent {
    protected final Block block;

    protected BlockEvent(Block block) {
        super(false);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
