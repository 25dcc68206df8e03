/* Rules: the 41-slot kit editor layout, the preview icon, and kits.yml save and load. */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import capy.cduels.data.DuelKit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class DuelKitTest {
    /**
     * Builds a 54-slot editor with items in slots 0 to 40, arrows in 35 and armour and shield in
     * 36 to 40, plus a book in 41, past the 41 slots a kit keeps, standing for an editor button.
     */
    static ItemStack[] editorLayout() {
        ItemStack[] editor = new ItemStack[54];
        editor[0] = new ItemStack(Material.DIAMOND_SWORD);
        editor[35] = new ItemStack(Material.ARROW, 16);
        editor[36] = new ItemStack(Material.DIAMOND_HELMET);
        editor[37] = new ItemStack(Material.DIAMOND_CHESTPLATE);
        editor[38] = new ItemStack(Material.DIAMOND_LEGGINGS);
        editor[39] = new ItemStack(Material.DIAMOND_BOOTS);
        editor[40] = new ItemStack(Material.SHIELD);
        editor[41] = new ItemStack(Material.BOOK);
        return editor;
    }

    @Test
    void editorRoundTripKeepsEverySlotAndDropsButtons() {
        ItemStack[] editor = editorLayout();
        // Air in slot 5 must come back as an empty slot, matching the null there in the expected
        // layout.
        editor[5] = new ItemStack(Material.AIR);
        DuelKit kit = DuelKit.fromEditor("Sword", editor);
        ItemStack[] back = kit.toEditorContents();
        // Copying to 41 slots drops the book in slot 41 and keeps every other slot in place.
        ItemStack[] expected = java.util.Arrays.copyOf(editorLayout(), 41);
        assertArrayEquals(expected, back);
        // A different object in slot 0 shows the kit holds its own stacks, not the editor's.
        assertNotSame(editor[0], back[0]);
        assertEquals(new ItemStack(Material.DIAMOND_SWORD), kit.getPreviewIcon());
    }

    @Test
    void shortOrEmptyEditorGivesAnEmptyKitWithASwordIcon() {
        // A two-slot array holding only null and air gives 41 empty slots and the diamond sword as
        // the fallback icon.
        DuelKit kit = DuelKit.fromEditor("Empty", new ItemStack[] {null, new ItemStack(Material.AIR)});
        assertArrayEquals(new ItemStack[41], kit.toEditorContents());
        assertEquals(new ItemStack(Material.DIAMOND_SWORD), kit.getPreviewIcon());
        ItemStack[] onlyBoots = new ItemStack[41];
        // With boots in slot 39 as the only item, the icon comes from them, so the icon search
        // reaches the armour slots.
        onlyBoots[39] = new ItemStack(Material.IRON_BOOTS);
        assertEquals(Material.IRON_BOOTS, DuelKit.fromEditor("Boots", onlyBoots).getPreviewIcon().getType());
    }
}
