/* Jobs: a challenge through the kit menu, accept, match and its end; deny; leave; stats and Elo. */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DuelFlowTest extends ServerTestBase {
    @BeforeEach
    void setUp() {
        arenaAndKit();
    }

    @Test
    void challengeAcceptFightAndDeathUpdateStatsAndElo() {
        // challenge() sends /duel Bob and then clicks slot 0 of Alice's kit menu, where the only
        // kit, Sword, sits.
        assertTrue(challenge().contains("[to Bob] [Duels] Alice challenged you to a duel! Kit: Sword"));
        // The 200 ticks let the accepted match start, and the Fight! line names the arena and kit
        // made in setup.
        assertTrue(run("as Bob /duelaccept Alice", "tick 200").contains("Fight! Arena Pit, kit Sword."));
        assertTrue(run("inv Bob").contains("0: DIAMOND_SWORD"));
        String end = run("death Bob");
        assertTrue(end.contains("You won against Bob!"));
        // Both players start at 1000, so the shared change of 16 leaves Alice at 1016 and, as the
        // stats check below shows, Bob at 984.
        assertTrue(end.contains("ELO: +16 (now 1016)"));
        assertTrue(end.contains("[title to Alice] Victory! | Bob died"));
        // Split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // every title sent to Bob, and exactly one is allowed.
        assertEquals(1, end.split("\\[title to Bob\\]", -1).length - 1);
        String stats = run("as Bob /duels stats");
        assertTrue(stats.contains("Losses: 1") && stats.contains("ELO: 984"));
    }

    @Test
    void denyEndsTheRequest() {
        challenge();
        assertTrue(run("as Bob /dueldeny Alice").contains("[to Alice] [Duels] Bob denied your duel request."));
        assertTrue(run("as Bob /duelaccept Alice").contains("You have no pending duel request."));
    }

    @Test
    void aRequestReplacedByAnotherChallengerLeavesBothLookups() {
        challenge();
        // Carol's challenge replaces Alice's request to Bob, so Alice must now be free to
        // challenge Dave, which her kit menu opening shows, and cancelling toward Bob must leave
        // Carol's request acceptable.
        run("join Carol", "join Dave", "as Carol /duel Bob", "click Carol 0");
        assertTrue(run("as Alice /duel Dave").contains("[menu Alice] opened \"Select Kit\""));
        run("close Alice", "as Alice /duels cancel Bob");
        assertTrue(run("as Bob /duelaccept Carol", "tick 200").contains("[to Bob] [Duels] Fight!"));
    }

    @Test
    void anUnansweredRequestExpires() {
        challenge();
        String out = run("tick 2400");
        assertTrue(out.contains("Your duel request expired.") && out.contains("The duel request you received expired."));
    }

    @Test
    void aCancelledRequestsTimerLeavesALaterRequestToTheSameTarget() {
        challenge();
        // Alice's request is cancelled before all 1300 ticks, while Carol's exists for only the
        // last 700, so any timer left from the cancelled request would fire first; Carol's request
        // must survive it.
        run("as Alice /duels cancel Bob", "tick 600", "join Carol", "as Carol /duel Bob", "click Carol 0", "tick 700");
        assertTrue(run("as Bob /duelaccept Carol", "tick 200").contains("[to Bob] [Duels] Fight!"));
    }

    @Test
    void leavingAMatchLosesItAndGivesBackWhatWasHeld() {
        run("give Bob DIRT");
        challenge();
        run("as Bob /duelaccept Alice", "tick 200");
        assertTrue(run("as Bob /duels leave").contains("You won against Bob!"));
        // replaceFirst strips the echoed command, so the inventory must hold only the DIRT given
        // before the match, with the kit sword gone.
        assertEquals("[inv Bob]\n  0: DIRT\n", run("inv Bob").replaceFirst("^> inv Bob\n", ""));
        assertTrue(run("as Alice /duels stats").contains("Wins: 1"));
    }
}
