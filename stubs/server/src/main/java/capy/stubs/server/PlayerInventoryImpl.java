/*
 * Stand-in for a player's inventory: slots 0-35 storage (0-8 the hotbar), 36-39 armour (boots,
 * leggings, chestplate, helmet) and 40 the offhand.
 */
package capy.stubs.server;

import java.util.Arrays;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class PlayerInventoryImpl extends InventoryImpl implements PlayerInventory {
    PlayerInventoryImpl(PlayerImpl player) {
        super(player, 41, "Inventory");
    }

    @Override
    int storageSize() {
        return 36;
    }

    public HumanEntity getHolder() {
        return (HumanEntity) holder;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(slots, 0, 36);
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        // Items past index 35 are ignored here, whereas Bukkit's setStorageContents throws
        // IllegalArgumentException for an array longer than the storage.
        for (int i = 0; i < 36; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(slots, 36, 40);
    }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) {
            setItem(36 + i, items != null && i < items.length ? items[i] : null);
        }
    }

    public void setHelmet(ItemStack item) {
        setItem(39, item);
    }

    public void setChestplate(ItemStack item) {
        setItem(38, item);
    }

    public void setLeggings(ItemStack item) {
        setItem(37, item);
    }

    public void setBoots(ItemStack item) {
        setItem(36, item);
    }

    public ItemStack getItemInOffHand() {
        return slots[40] == null ? new ItemStack(org.bukkit.Material.AIR) : slots[40];
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }
}
