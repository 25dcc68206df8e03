/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    void setItem(int slot, ItemStack item);

    ItemStack getItem(int slot);

    int convertSlot(int rawSlot);
}
