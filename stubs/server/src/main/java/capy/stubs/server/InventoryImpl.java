/*
 * Stand-in for a server inventory: a fixed number of slots with an optional holder and the title
 * shown when it is opened as a menu.
 */
package capy.stubs.server;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Slots hold item stacks by reference, and addItem caps new stacks only at the item's own maximum,
 * while Bukkit also applies the inventory's stack limit.
 */
class InventoryImpl implements Inventory {
    final InventoryHolder holder;
    final String title;
    final ItemStack[] slots;

    InventoryImpl(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title == null ? "" : title;
        this.slots = new ItemStack[size];
    }

    static boolean empty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    public int getSize() {
        return slots.length;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public ItemStack getItem(int index) {
        return empty(slots[index]) ? null : slots[index];
    }

    public void setItem(int index, ItemStack item) {
        // The caller's stack object is stored rather than a copy as in Bukkit, so later edits to
        // that stack change the slot.
        slots[index] = empty(item) ? null : item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException(items.length + " items do not fit in " + slots.length + " slots");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    public ItemStack[] getStorageContents() {
        return getContents();
    }

    public void setStorageContents(ItemStack[] items) {
        setContents(items);
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    int storageSize() {
        return slots.length;
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            if (empty(item)) {
                continue;
            }
            int amount = item.getAmount();
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                ItemStack slot = slots[i];
                if (slot != null && slot.isSimilar(item)) {
                    int move = Math.min(amount, slot.getMaxStackSize() - slot.getAmount());
                    if (move > 0) {
                        slot.setAmount(slot.getAmount() + move);
                        amount -= move;
                    }
                }
            }
            while (amount > 0) {
                int free = firstEmpty();
                if (free < 0) {
                    ItemStack rest = item.clone();
                    rest.setAmount(amount);
                    left.put(n, rest);
                    break;
                }
                ItemStack put = item.clone();
                put.setAmount(Math.min(amount, item.getMaxStackSize()));
                slots[free] = put;
                amount -= put.getAmount();
            }
        }
        return left;
    }
}
