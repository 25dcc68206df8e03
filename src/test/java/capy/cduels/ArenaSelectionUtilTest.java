/* Rules: choosing a free arena by mode, and the round-robin cursor. */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Random;

import capy.cduels.util.ArenaSelectionUtil;
import org.junit.jupiter.api.Test;

/**
 * Four fixed arenas and seeded Random objects make the random mode's pick reproducible.
 */
class ArenaSelectionUtilTest {
    private static final List<String> ARENAS = List.of("A", "B", "C", "D");

    @Test
    void modesPickByCursorFirstOrRandom() {
        // The round-robin cursor is reduced modulo the list size: 6 mod 4 is 2, giving C, and -1
        // wraps to D. The mode names match regardless of case and of - or _.
        assertEquals("C", ArenaSelectionUtil.pickArena(ARENAS, "Round-Robin", 6, new Random(1)));
        assertEquals("D", ArenaSelectionUtil.pickArena(ARENAS, "round_robin", -1, new Random(1)));
        assertEquals("A", ArenaSelectionUtil.pickArena(ARENAS, "first-ready", 2, new Random(1)));
        // A null or unknown mode falls back to a random pick. The expected arena comes from a
        // Random with the same seed 7, so each call must draw one nextInt(4).
        String expected = ARENAS.get(new Random(7).nextInt(4));
        assertEquals(expected, ArenaSelectionUtil.pickArena(ARENAS, null, 2, new Random(7)));
        assertEquals(expected, ArenaSelectionUtil.pickArena(ARENAS, "nonsense", 2, new Random(7)));
        // An empty list and a null list both give null.
        assertNull(ArenaSelectionUtil.pickArena(List.of(), "first", 0, new Random(1)));
        assertNull(ArenaSelectionUtil.pickArena(null, "first", 0, new Random(1)));
    }

    @Test
    void cursorWrapsAtTheArenaCount() {
        // The cursor moves forward by one and wraps to 0 at the count. With a count of 0 the
        // result is 0.
        assertEquals(1, ArenaSelectionUtil.nextRoundRobinIndex(0, 4));
        assertEquals(0, ArenaSelectionUtil.nextRoundRobinIndex(3, 4));
        assertEquals(0, ArenaSelectionUtil.nextRoundRobinIndex(5, 0));
    }
}
