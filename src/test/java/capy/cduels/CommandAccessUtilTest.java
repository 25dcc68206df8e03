/* Rules: which typed commands are blocked during a duel, in block-list and allow-list mode. */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import capy.cduels.util.CommandAccessUtil;
import org.junit.jupiter.api.Test;

/**
 * The mixed case in Spawn and MSG shows that matching ignores case. msg appears in both lists to
 * show which list wins.
 */
class CommandAccessUtilTest {
    private static final List<String> BLOCKED = List.of("Spawn", "tp", "msg");
    private static final List<String> ALLOWED = List.of("MSG", "duels");

    @Test
    void labelIsTheLowercasedFirstWordWithoutSlash() {
        // Surrounding spaces, the leading slash and any arguments are removed and the label is
        // lower-cased. A namespace such as minecraft: stays in the label, and both null and blank
        // give an empty label.
        assertEquals("spawn", CommandAccessUtil.extractCommandLabel("  /Spawn home "));
        assertEquals("minecraft:tp", CommandAccessUtil.extractCommandLabel("/minecraft:tp Bob"));
        assertEquals("", CommandAccessUtil.extractCommandLabel(null));
        assertEquals("", CommandAccessUtil.extractCommandLabel("   "));
    }

    @Test
    void blockListModeBlocksListedLabelsButAllowedWins() {
        assertTrue(CommandAccessUtil.isCommandBlocked("/SPAWN", BLOCKED, ALLOWED, false));
        assertTrue(CommandAccessUtil.isCommandBlocked("/tp Bob", BLOCKED, ALLOWED, false));
        // Because the namespace stays in the label, /minecraft:tp does not match tp and passes.
        // msg is both blocked and allowed, and the allow list wins.
        assertFalse(CommandAccessUtil.isCommandBlocked("/minecraft:tp Bob", BLOCKED, ALLOWED, false));
        assertFalse(CommandAccessUtil.isCommandBlocked("/msg Bob hi", BLOCKED, ALLOWED, false));
        assertFalse(CommandAccessUtil.isCommandBlocked("/home", BLOCKED, ALLOWED, false));
        // An empty command has an empty label and is not blocked.
        assertFalse(CommandAccessUtil.isCommandBlocked("", BLOCKED, ALLOWED, false));
    }

    @Test
    void allowListModeBlocksEverythingNotAllowed() {
        // In allow-list mode the block list is not consulted: Duels matches duels regardless of
        // case, and /home is blocked. With an empty allow list every label is blocked except the
        // empty one from a bare slash.
        assertFalse(CommandAccessUtil.isCommandBlocked("/Duels leave", BLOCKED, ALLOWED, true));
        assertTrue(CommandAccessUtil.isCommandBlocked("/home", BLOCKED, ALLOWED, true));
        assertTrue(CommandAccessUtil.isCommandBlocked("/duels", BLOCKED, List.of(), true));
        assertFalse(CommandAccessUtil.isCommandBlocked("/", BLOCKED, List.of(), true));
    }
}
