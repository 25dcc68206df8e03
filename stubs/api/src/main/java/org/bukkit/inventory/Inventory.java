/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items) throws IllegalArgumentException;

    void clear();

    InventoryHolder getHolder();
}
