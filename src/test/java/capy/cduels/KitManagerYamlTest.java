/* Rules: a kit written to kits.yml reads back into the same editor slots. */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import capy.cduels.data.DuelKit;
import capy.cduels.data.KitManager;
import org.junit.jupiter.api.Test;

class KitManagerYamlTest extends ServerTestBase {
    @Test
    void savedKitLoadsBackSlotForSlot() {
        KitManager kits = plugin().kits();
        kits.saveKit(DuelKit.fromEditor("Tank", DuelKitTest.editorLayout()));
        kits.load();
        // Lookups by TANK and by tank both find the kit saved as Tank, while the listed name keeps
        // its case and appears once after the save and reload.
        assertTrue(kits.hasKit("TANK"));
        assertEquals(List.of("Tank"), kits.getKitNames().stream().filter("Tank"::equals).toList());
        assertArrayEquals(Arrays.copyOf(DuelKitTest.editorLayout(), 41), kits.getKit("tank").toEditorContents());
    }

    @Test
    void aKitNameWithADotLoadsBackAsOneKit() {
        KitManager kits = plugin().kits();
        // Bukkit configuration paths split on dots, so this checks that Tank.v2 is read back as
        // one kit rather than as nested sections.
        kits.saveKit(DuelKit.fromEditor("Tank.v2", DuelKitTest.editorLayout()));
        kits.load();
        assertArrayEquals(Arrays.copyOf(DuelKitTest.editorLayout(), 41), kits.getKit("tank.v2").toEditorContents());
    }
}
