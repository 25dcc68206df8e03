/* Jobs: leaderboard, history, toggle, ignore, viewkit, YAML stats across a restart, PlaceholderAPI placeholders. */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StatsTest extends ServerTestBase {
    @Override
    protected void loadExtraPlugins() {
        loadStub("placeholderapi");
    }

    @BeforeEach
    void setUp() {
        arenaAndKit();
    }

    @Test
    void leaderboardAndHistoryShowAFinishedMatch() {
        aliceBeatsBob();
        assertTrue(run("as Bob /duels top elo").contains("#1 Alice - 1016\n[to Bob] #2 Bob - 984"));
        assertTrue(run("as Bob /duels top winrate").contains("#1 Alice - 100.00%"));
        // The damage of 5.00 comes from the hit of 5 that aliceBeatsBob deals.
        assertTrue(run("as Bob /duels history Alice").contains("1. WIN vs Bob | Sword in Pit | death | damage 5.00"));
    }

    @Test
    void placeholdersReadTheStats() {
        aliceBeatsBob();
        // Rank 9 lies past the two ranked players, so its name placeholder gives unknown.
        assertTrue(run("/papi Bob %cd_wins% %cd_losses% %cd_elo% %cd_top_1_name% %cd_top_9_name%")
                .contains("[to console] 0 1 984 Alice unknown"));
    }

    @Test
    void statsAndHistorySurviveARestart() {
        aliceBeatsBob();
        restart();
        run("join Bob");
        String out = run("as Bob /duels stats", "as Bob /duels history Bob");
        assertTrue(out.contains("Losses: 1") && out.contains("ELO: 984") && out.contains("1. LOSS vs Alice | Sword in Pit"));
    }

    @Test
    void toggleAndIgnoreRefuseChallenges() {
        run("as Bob /duels toggle");
        assertTrue(challenge().contains("Bob is not accepting duel requests."));
        // A second toggle turns requests back on; ignore toggles the same way, so the second
        // ignore lifts the block.
        run("as Bob /duels toggle", "as Bob /duels ignore Alice");
        assertTrue(challenge().contains("You cannot challenge Bob."));
        run("as Bob /duels ignore Alice");
        assertTrue(challenge().contains("Alice challenged you to a duel!"));
    }

    @Test
    void viewkitShowsThePendingKit() {
        challenge();
        // viewkit opens a menu for Bob, and menu Bob prints its slots, where the kit sword sits.
        assertTrue(run("as Bob /duels viewkit", "menu Bob").contains("0: DIAMOND_SWORD"));
    }
}
