/*
 * A named duel kit: 36 storage slots plus helmet, chestplate, leggings, boots and offhand. The
 * kit editor works on one 41-slot array, slots 0 to 35 for storage, 36 helmet, 37 chestplate,
 * 38 leggings, 39 boots and 40 offhand; fromEditor and toEditorContents convert between that array
 * and a kit. Empty slots and air are kept as null, and items are cloned on the way in and out so
 * the stored kit never shares stacks with a menu or a player.
 */
package capy.cduels.data;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class DuelKit {
    private final String name;
    private final ItemStack[] storage = new ItemStack[36];
    private final ItemStack helmet;
    private final ItemStack chestplate;
    private final ItemStack leggings;
    private final ItemStack boots;
    private final ItemStack offhand;

    /**
     * Storage beyond 36 entries is ignored and a shorter or null array leaves the rest empty.
     */
    public DuelKit(String name, ItemStack[] storage, ItemStack helmet, ItemStack chestplate, ItemStack leggings,
                   ItemStack boots, ItemStack offhand) {
        this.name = name;
        for (int i = 0; storage != null && i < 36 && i < storage.length; i++) {
            this.storage[i] = copy(storage[i]);
        }
        this.helmet = copy(helmet);
        this.chestplate = copy(chestplate);
        this.leggings = copy(leggings);
        this.boots = copy(boots);
        this.offhand = copy(offhand);
    }

    /**
     * Reads the editor layout; slots past the end of a short array count as empty, and slots from
     * 41 on (menu buttons and filler) are ignored.
     */
    public static DuelKit fromEditor(String name, ItemStack[] contents) {
        ItemStack[] editor = new ItemStack[41];
        for (int i = 0; i < 41 && i < contents.length; i++) {
            editor[i] = contents[i];
        }
        ItemStack[] storage = new ItemStack[36];
        System.arraycopy(editor, 0, storage, 0, 36);
        return new DuelKit(name, storage, editor[36], editor[37], editor[38], editor[39], editor[40]);
    }

    public String getName() {
        return name;
    }

    /**
     * A new 41-slot array in the editor layout, holding copies of the kit's items.
     */
    public ItemStack[] toEditorContents() {
        ItemStack[] editor = new ItemStack[41];
        System.arraycopy(getStorageContents(), 0, editor, 0, 36);
        editor[36] = copy(helmet);
        editor[37] = copy(chestplate);
        editor[38] = copy(leggings);
        editor[39] = copy(boots);
        editor[40] = copy(offhand);
        return editor;
    }

    public ItemStack[] getStorageContents() {
        ItemStack[] copy = new ItemStack[36];
        for (int i = 0; i < 36; i++) {
            copy[i] = copy(storage[i]);
        }
        return copy;
    }

    /**
     * A copy of the first item in editor order, or a plain diamond sword for an empty kit.
     */
    public ItemStack getPreviewIcon() {
        for (ItemStack item : toEditorContents()) {
            if (item != null) {
                return item;
            }
        }
        return new ItemStack(Material.DIAMOND_SWORD);
    }

    /**
     * Puts each kit item into its slot and leaves slots the kit has empty as they are, which is
     * why callers clear the inventory first unless items should be kept.
     */
    public void apply(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack[] editor = toEditorContents();
        for (int i = 0; i < 36; i++) {
            if (editor[i] != null) inventory.setItem(i, editor[i]);
        }
        if (editor[36] != null) inventory.setHelmet(editor[36]);
        if (editor[37] != null) inventory.setChestplate(editor[37]);
        if (editor[38] != null) inventory.setLeggings(editor[38]);
        if (editor[39] != null) inventory.setBoots(editor[39]);
        if (editor[40] != null) inventory.setItemInOffHand(editor[40]);
        player.updateInventory();
    }

    private static ItemStack copy(ItemStack item) {
        return item == null || item.getType() == Material.AIR ? null : item.clone();
    }
}
