/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * The cursors, click side and per-slot items are kept but not returned, unlike Bukkit's
     * getCursor, getOldCursor, getType and getNewItems.
     */
    private final ItemStack newCursor;
    private final ItemStack oldCursor;
    private final boolean rightClick;
    private final Map<Integer, ItemStack> addedItems;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.rightClick = right;
        this.addedItems = slots;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public Set<Integer> getRawSlots() {
        return Collections.unmodifiableSet(new TreeSet<>(addedItems.keySet()));
    }
}
