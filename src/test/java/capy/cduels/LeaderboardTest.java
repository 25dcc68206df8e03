/* Rules: win rate, leaderboard order with its tiebreak, paging and the /duels top error paths. */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class LeaderboardTest extends ServerTestBase {
    /**
     * Resolves only online players, so every name must have joined before it is used here.
     */
    private UUID id(String name) {
        return Bukkit.getPlayerExact(name).getUniqueId();
    }

    private void wins(String winner, String loser, int times) {
        for (int i = 0; i < times; i++) {
            // Each call passes 10 * times, so Alice's three wins over Bob carry 30 apiece and
            // Erin's two over Dave 20 apiece, which puts Alice above Erin on the damage board.
            plugin().stats().recordMatch(id(winner), id(loser), "Sword", "Pit", "death", 10 * times, 0, 1, 0);
        }
    }

    @Test
    void topOrdersByMetricWithWinsAsTiebreakAndPages() {
        run("join Alice", "join Bob", "join Carol", "join Dave", "join Erin");
        assertTrue(run("as Alice /duels top").contains("No duel stats recorded yet."));
        wins("Alice", "Bob", 3);
        wins("Bob", "Alice", 1);
        wins("Carol", "Dave", 1);
        wins("Erin", "Dave", 2);
        // Set after the matches are recorded, a page size of 2 splits the five players into three
        // pages.
        plugin().getConfig().set("duel.leaderboard-page-size", 2);

        // Equal 100% rates: the one with more wins ranks first.
        assertTrue(lines(run("as Alice /duels top winrate")).endsWith("""
                [to Alice] #1 Erin - 100.00%
                [to Alice] #2 Carol - 100.00%
                """));
        // wr is accepted for winrate; Alice with 3 of 4 gives 75.00% and Bob with 1 of 4 gives
        // 25.00%, and with only two pages Dave, who has no wins, is left off this board though the
        // wins board lists him.
        assertEquals("""
                [to Alice] [Duels] Top players by Winrate - page 2/2
                [to Alice] #3 Alice - 75.00%
                [to Alice] #4 Bob - 25.00%
                """, lines(run("as Alice /duels top wr 2")));
        // Page 9 asks for 18 rows, gets all 5 and clamps to the last page.
        assertEquals("""
                [to Alice] [Duels] Top players by Wins - page 3/3
                [to Alice] #5 Dave - 0
                """, lines(run("as Alice /duels leaderboard wins 9")));
        assertTrue(run("as Alice /duels top damage").contains("#1 Alice - 91.00\n[to Alice] #2 Erin - 40.00"));
        assertTrue(run("as Alice /duels top elo").contains("#1 Erin - 1029\n[to Alice] #2 Alice - 1024"));

        String usage = "Usage: /duels top [wins|winrate|damage|elo] [page]";
        // An unknown metric and a page that is not a number both answer with the usage line.
        assertTrue(run("as Alice /duels top kills").contains(usage));
        assertTrue(run("as Alice /duels top wins two").contains(usage));
    }

    /**
     * Keeps only the lines sent to a player and drops echoed commands, so whole blocks can be
     * compared.
     */
    private static String lines(String out) {
        StringBuilder kept = new StringBuilder();
        out.lines().filter(line -> line.startsWith("[to ")).forEach(line -> kept.append(line).append('\n'));
        return kept.toString();
    }
}
