/* Jobs: arena region restore and crash recovery, match protection, spectating with the WorldGuard gate, queue, group lobby and rematch. */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import capy.stubs.server.StandInServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The arena Pit is built by teleporting Alice to each point and recording her position, with a
 * WorldGuard stub loaded for the spectate region check. The corners (-2,63,-2) and (12,66,6)
 * enclose the three spawns and the stone at 5 64 0. Alice ends up at 50 64 50, outside the region,
 * which is where she is later sent back to.
 */
class ArenaMatchTest extends ServerTestBase {
    @Override
    protected void loadExtraPlugins() {
        loadStub("worldguard");
    }

    @BeforeEach
    void arenaWithRegionAndKit() {
        // The stone at 5 64 0 is placed before any match, so it counts as an original block of the
        // region. The kit is made from Alice's diamond sword through three clicks in the kit
        // editor.
        run("join Alice op", "join Bob", "join Carol",
                "as Alice /dueladmin create Pit world",
                "tp Alice 0 64 0", "as Alice /dueladmin edit Pit playerspawn 1",
                "tp Alice 10 64 0", "as Alice /dueladmin edit Pit playerspawn 2",
                "tp Alice 5 64 5", "as Alice /dueladmin edit Pit playerspawn 3",
                "tp Alice -2 63 -2", "as Alice /dueladmin edit Pit corner 1",
                "tp Alice 12 66 6", "as Alice /dueladmin edit Pit corner 2",
                "tp Alice 50 64 50", "setblock 5 64 0 STONE",
                "give Alice DIAMOND_SWORD", "as Alice /dueladmin kitcreate Sword",
                "click Alice 81", "click Alice 0", "click Alice 45");
    }

    /** Bob challenges Carol and the match reaches combat. */
    private String match() {
        // click Bob 0 picks the first kit in the selection menu that /duel opens, and the 200
        // ticks let the countdown finish.
        return run("as Bob /duel Carol", "click Bob 0", "as Carol /duelaccept Bob", "tick 200");
    }

    /**
     * The snapshot file is named after the arena in lower case. While it exists, the match's
     * region has not yet been put back.
     */
    private Path pendingFile() {
        return root.resolve("plugins/cduels/pending-region-snapshots/pit.yml");
    }

    @Test
    void blocksChangedDuringAMatchAreRestoredWhenItEnds() {
        match();
        // The snapshot is written as soon as the match starts, before any block is changed.
        assertTrue(Files.exists(pendingFile()));
        // 6 64 0 was air at the start, so Bob may place dirt there. setblock goes around
        // protection to clear the original stone.
        assertTrue(run("place Bob 6 64 0 DIRT", "setblock 5 64 0 AIR").contains("[place Bob] now DIRT"));
        run("death Carol");
        // After Carol's death ends the match, both blocks are back to their starting state: the
        // stone is returned and the placed dirt is removed. The pending file is then gone.
        assertEquals("[block] minecraft:stone\n[block] minecraft:air\n", strip(run("getblock 5 64 0", "getblock 6 64 0")));
        assertFalse(Files.exists(pendingFile()));
    }

    @Test
    void withRegionRestoreOffChangesStayButOriginalBlocksAreStillProtected() throws Exception {
        Path arenas = root.resolve("plugins/cduels/arenas.yml");
        // With region-restore set to false and reloaded, no pending file is written and the placed
        // dirt survives the end. Breaking the original stone is still refused.
        Files.writeString(arenas, Files.readString(arenas).replace("region-restore: true", "region-restore: false"));
        run("as Alice /dueladmin reload");
        match();
        assertFalse(Files.exists(pendingFile()));
        assertTrue(run("break Bob 5 64 0", "place Bob 6 64 0 DIRT").contains("[break Bob] cancelled, still STONE"));
        run("death Carol");
        assertEquals("[block] minecraft:dirt\n", strip(run("getblock 6 64 0")));
    }

    @Test
    void aSnapshotLeftByACrashIsRestoredAtTheNextStart() throws Exception {
        match();
        // The pending file's bytes are copied while the match runs, so they can be written back
        // after the clean stop.
        byte[] pending = Files.readAllBytes(pendingFile());
        server.stop();
        // The clean stop restored the arena and deleted the file; a crash would have left it.
        assertFalse(Files.exists(pendingFile()));
        Files.write(pendingFile(), pending);
        // A file whose world is not loaded and an unreadable one are kept for a later start.
        Path otherWorld = pendingFile().resolveSibling("other.yml");
        Path unreadable = pendingFile().resolveSibling("broken.yml");
        // other.yml differs from the real snapshot only by naming an unloaded world. broken.yml
        // holds a blocks value that cannot be read as a snapshot.
        Files.writeString(otherWorld, new String(pending).replace("world: world", "world: nether"));
        Files.writeString(unreadable, "world: world\nblocks: '0'\n");
        server = StandInServer.start(root, false);
        // After the server starts, the block reads air. Only once the plugin classes are loaded
        // does it read stone, which can only have come from the written-back file.
        assertEquals("[block] minecraft:air\n", strip(run("getblock 5 64 0")));
        server.loadPlugin(Path.of("target/classes").toAbsolutePath());
        assertEquals("[block] minecraft:stone\n", strip(run("getblock 5 64 0")));
        assertFalse(Files.exists(pendingFile()));
        // Only the snapshot that was applied is deleted, and the other two stay on disk for a
        // later start.
        assertTrue(Files.exists(otherWorld) && Files.exists(unreadable));
    }

    @Test
    void protectionRefusesCommandsTeleportsBuildingAndItemsDuringAMatch() {
        // The blocked command is set on the live config before the match, without a reload.
        plugin().getConfig().set("protection.blocked-commands", List.of("spawn"));
        match();
        // Alice is not in the match, so her hit on Bob is cancelled along with Bob's teleport,
        // drop and pickup.
        String out = run("as Bob /spawn", "tp Bob 100 64 100", "drop Bob 0", "pickup Bob STONE", "damage Bob 1 by Alice");
        assertTrue(out.contains("[to Bob] [Duels] You cannot use that command during a duel."));
        assertTrue(out.contains("[command cancelled] /spawn"));
        assertTrue(out.contains("[to Bob] [Duels] You cannot teleport during a duel.\n[teleport Bob] cancelled"));
        assertTrue(out.contains("[drop Bob] cancelled") && out.contains("[pickup Bob] cancelled"));
        assertTrue(out.contains("[damage Bob] cancelled"));
        // protect-arena: only blocks that were not there at the start, and only inside the region.
        out = run("break Bob 5 64 0", "place Bob 20 64 0 DIRT", "place Bob 6 64 0 DIRT", "break Bob 6 64 0", "break Alice 5 64 0");
        // 20 64 0 lies outside the region's x range of -2 to 12, so placing there is refused. 6 64
        // 0 is inside and was air, so Bob can place dirt and then break it again.
        assertTrue(out.contains("[break Bob] cancelled, still STONE") && out.contains("[place Bob] cancelled, still AIR"));
        assertTrue(out.contains("[place Bob] now DIRT") && out.contains("[break Bob] now AIR"));
        // Alice is outside the match and also cannot break the arena's original stone.
        assertTrue(out.contains("[break Alice] cancelled, still STONE"));
        // Health stays at 20.0 because Alice's 100 damage is cancelled. The same damage from
        // Carol, Bob's opponent, ends the match with Carol as the winner.
        assertTrue(run("damage Bob 100 by Alice").contains("[damage Bob] cancelled, health 20.0"));
        assertTrue(run("damage Bob 100 by Carol").contains("[to Carol] [Duels] You won against Bob!"));
    }

    @Test
    void playersAreFrozenInTheCountdownAndCannotWalkOutOfTheRegion() {
        // Without a tick the match is still counting down, so Carol's move to 9 64 0 leaves her at
        // 10 64 0, her playerspawn 2.
        run("as Bob /duel Carol", "click Bob 0", "as Carol /duelaccept Bob");
        assertTrue(run("move Carol 9 64 0").contains("[move Carol] at world 10.00 64.00 0.00"));
        run("tick 200");
        // After 200 ticks the same move goes through. 9 64 20 is beyond the region's largest z of
        // 6 and is cancelled.
        assertTrue(run("move Carol 9 64 0").contains("[move Carol] at world 9.00 64.00 0.00"));
        assertTrue(run("move Carol 9 64 20").contains("[move Carol] cancelled, at world 9.00 64.00 0.00"));
        // Falling below the region is the walk-out action's case: back to the player's spawn.
        assertTrue(run("move Carol 9 50 0").contains("[move Carol] at world 10.00 64.00 0.00"));
    }

    @Test
    void spectatingIsGatedByTheWorldGuardRegionAndEndsWithTheMatch() {
        // Stopping before spectating gets the not-spectating reply.
        match();
        assertTrue(run("as Alice /duels stopspectate").contains("You are not spectating."));
        // /rg define is handled by the WorldGuard stub. The region stands spans 40 to 60 on x and
        // z, so Alice is refused at 0 64 -20 and let in at 50 64 50.
        plugin().getConfig().set("spectate.worldguard.region", "stands");
        run("/rg define stands world 40 60 40 60 70 60", "tp Alice 0 64 -20");
        assertTrue(run("as Alice /duels spectate Bob").contains("You must stand in region stands to spectate."));
        run("tp Alice 50 64 50");
        assertTrue(run("as Alice /duels spectate Bob").contains("You are now spectating Bob in Pit."));
        // info shows SPECTATOR while Alice watches and SURVIVAL after she stops. Stopping sends
        // her back to 50 64 50, where she started watching.
        assertTrue(run("info Alice").contains("SPECTATOR"));
        String out = run("as Alice /duels stopspectate");
        assertTrue(out.contains("[teleport Alice] world 50.00 64.00 50.00") && out.contains("You stopped spectating."));
        assertTrue(run("info Alice").contains("SURVIVAL"));
        run("as Alice /duels spectate Carol");
        // Carol's death ends the watched match, and Alice is sent back to the same spot without
        // using stopspectate.
        out = run("death Carol");
        assertTrue(out.contains("The match you were watching has ended.") && out.contains("[teleport Alice] world 50.00 64.00 50.00"));
    }

    @Test
    void queuePairsTwoPlayersAndTheLoserCanAskForARematch() {
        // Leaving an empty queue is refused before Bob joins at position 1. When Carol joins she
        // is paired with Bob, and the kit menu opens for Bob.
        assertTrue(run("as Bob /duels queue leave").contains("You are not in the queue."));
        assertTrue(run("as Bob /duels queue").contains("You joined the queue at position 1."));
        String out = run("as Carol /duels queue");
        assertTrue(out.contains("[to Bob] [Duels] Match found against Carol!") && out.contains("[menu Bob] opened \"Select Kit\""));
        run("click Bob 0");
        assertTrue(run("as Carol /duelaccept Bob", "tick 200").contains("Fight! Arena Pit, kit Sword."));
        run("death Carol");
        // Only Carol, the loser, has a rematch: Alice did not play and is refused. Carol's rematch
        // challenges Bob with the same kit, and Bob accepts it without naming her.
        assertTrue(run("as Alice /duels rematch").contains("You have no rematch available."));
        assertTrue(run("as Carol /duels rematch").contains("[to Bob] [Duels] Carol challenged you to a duel! Kit: Sword"));
        assertTrue(run("as Bob /duelaccept", "tick 200").contains("[to Carol] [Duels] Fight! Arena Pit, kit Sword."));
    }

    @Test
    void aGroupDuelStartsWhenAllInviteesAcceptAndTheLastOneStandingWins() {
        assertTrue(run("as Alice /duels lobby").contains("You have no open duel lobby."));
        // Naming two players creates a lobby instead of a one-to-one challenge, and /duels lobby
        // then opens its menu for Alice.
        assertTrue(run("as Alice /duel Bob Carol", "click Alice 0").contains("Duel lobby created in Pit; 2 players invited."));
        assertTrue(run("as Alice /duels lobby").contains("[menu Alice] opened \"Duel Lobby\""));
        assertTrue(run("as Bob /duelaccept").contains("[to Alice] [Duels] Bob answered: Accepted."));
        // The match starts only with the last acceptance, so the 200 ticks follow Carol's accept.
        assertTrue(run("as Carol /duelaccept", "tick 200").contains("[to Carol] [Duels] Fight! Arena Pit, kit Sword."));
        assertTrue(run("death Bob").contains("[to Carol] [Duels] Bob was eliminated."));
        // Bob is moved and given a stick after his elimination. Both are still there after the
        // match ends, so his saved state is not put back on him again at the end.
        run("tp Bob 400 64 0", "give Bob STICK");
        String out = run("death Carol");
        assertTrue(out.contains("[to Alice] [Duels] You won against Carol!") && out.contains("[teleport Alice] world 50.00 64.00 50.00"));
        assertTrue(run("inv Bob").contains("STICK") && run("info Bob").contains("400.00 64.00 0.00"));
    }

    @Test
    void aLobbyStartsWithoutAnInviteeWhoWentIntoAnotherMatch() {
        // The second arena, Ring, gives the queue match a place to run. Bob accepts the lobby,
        // then joins the queue and is matched with Dave before Carol accepts.
        run("join Dave", "as Alice /dueladmin create Ring world",
                "tp Alice 100 64 0", "as Alice /dueladmin edit Ring playerspawn 1",
                "tp Alice 110 64 0", "as Alice /dueladmin edit Ring playerspawn 2",
                "as Alice /duel Bob Carol", "click Alice 0", "as Bob /duelaccept",
                "as Bob /duels queue", "as Dave /duels queue", "click Bob 0", "as Dave /duelaccept Bob");
        String out = run("as Carol /duelaccept", "tick 200");
        // Carol fights in Pit while Bob fights in Ring, and Bob gets no Fight message for Pit, so
        // the lobby started without him.
        assertTrue(out.contains("[to Carol] [Duels] Fight! Arena Pit") && out.contains("[to Bob] [Duels] Fight! Arena Ring"));
        assertFalse(out.contains("[to Bob] [Duels] Fight! Arena Pit"));
    }

    @Test
    void aLobbyAllDenyDissolvesWhileStartNowLeavesPendingInviteesOut() {
        run("as Alice /duel Bob Carol", "click Alice 0", "as Bob /dueldeny");
        // When both invitees deny, the lobby dissolves with the not-enough-players message, and
        // Alice no longer has an open lobby.
        assertTrue(run("as Carol /dueldeny").contains("[to Alice] [Duels] Not enough players accepted to start the duel."));
        assertTrue(run("as Alice /duels lobby").contains("You have no open duel lobby."));
        run("as Alice /duel Bob Carol", "click Alice 0", "as Bob /duelaccept");
        // Slot 49 of the lobby menu starts the match before Carol answers. She is told she was
        // left out, and her invitation is gone afterwards.
        String out = run("click Alice 49", "tick 200");
        assertTrue(out.contains("[to Carol] [Duels] The duel started without you because you did not answer in time."));
        assertTrue(out.contains("[to Bob] [Duels] Fight! Arena Pit, kit Sword.") && !out.contains("[to Carol] [Duels] Fight!"));
        assertTrue(run("as Carol /duelaccept").contains("You have no pending duel request."));
    }

    private static String strip(String out) {
        // Removes each line starting with > so that only the printed results are compared.
        return out.replaceAll("(?m)^> .*\n", "");
    }
}
