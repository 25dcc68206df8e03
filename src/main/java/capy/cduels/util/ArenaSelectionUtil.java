/*
 * Chooses one arena from a list of free arenas by a mode string, and advances the round-robin
 * counter that the caller keeps between picks.
 */
package capy.cduels.util;

import java.util.List;
import java.util.Random;

public final class ArenaSelectionUtil {
    private ArenaSelectionUtil() {
    }

    public static <T> T pickArena(List<T> freeArenas, String mode, int roundRobinIndex, Random random) {
        if (freeArenas == null || freeArenas.isEmpty()) {
            return null;
        }
        String normalizedMode = mode == null ? "random" : mode.toLowerCase();
        // Unknown modes fall back to random selection.
        return switch (normalizedMode) {
            // floorMod keeps the index in range even when it is negative; for example, index -1
            // with 4 arenas picks position 3.
            case "round_robin", "round-robin", "roundrobin" -> freeArenas.get(Math.floorMod(roundRobinIndex, freeArenas.size()));
            case "first", "first_ready", "first-ready" -> freeArenas.get(0);
            default -> freeArenas.get(random.nextInt(freeArenas.size()));
        };
    }

    public static int nextRoundRobinIndex(int currentIndex, int arenaCount) {
        if (arenaCount <= 0) {
            return 0;
        }
        // Wraps at the count; for example, 3 with 4 arenas gives 0.
        return (currentIndex + 1) % arenaCount;
    }
}
