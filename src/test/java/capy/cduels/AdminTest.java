/* Jobs: /dueladmin arenas, kits, reload, forceend, testduel, command hooks; the settings menu and its chat input; error paths. */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Every test runs admin commands through the text commands of the server test base. Each assertion
 * checks only that the expected text appears somewhere in the returned output, so the exact
 * wording of the replies matters.
 */
class AdminTest extends ServerTestBase {
    @Override
    protected void loadExtraPlugins() {
        loadStub("placeholderapi");
    }

    @BeforeEach
    void setUp() {
        arenaAndKit();
    }

    @Test
    void arenasKeepEveryFieldAcrossARestartAndCanBeDisabledAndRemoved() {
        // The arena is disabled before the restart, so the list after the restart shows that the
        // disabled state was written and read back. Enable and remove are then checked on the
        // running server.
        run("as Alice /dueladmin disable Pit");
        restart();
        run("join Alice op");
        assertTrue(run("as Alice /dueladmin list").contains("Pit [disabled for maintenance]"));
        run("as Alice /dueladmin enable Pit");
        assertTrue(run("as Alice /dueladmin list").contains("Pit [ready]"));
        run("as Alice /dueladmin remove Pit");
        assertTrue(!run("as Alice /dueladmin list").contains("Pit"));
    }

    @Test
    void kitsCanBeEditedAndRemoved() {
        // kitedit opens the editor and menu Alice prints its slots. DIAMOND_SWORD in slot 0 shows
        // that the saved kit contents were loaded into the editor.
        assertTrue(run("as Alice /dueladmin kitedit Sword", "menu Alice").contains("0: DIAMOND_SWORD"));
        run("close Alice", "as Alice /dueladmin kitremove Sword");
        // With its only kit removed, a duel request stops at the no-kits message instead of
        // reaching kit selection.
        assertTrue(run("as Alice /duel Bob").contains("No kits have been created yet."));
    }

    @Test
    void forceendEndsAMatchAndHooksRunWithItsNames() {
        // The hook uses the %winner%, %loser% and %arena% placeholders. The assertions below look
        // for its console output after a forced end and after testhooks end.
        plugin().getConfig().set("duel.duel-end-command", List.of("papi %winner% %loser% left %arena%"));
        challenge();
        // The 200 ticks let the countdown finish, so the match is live before forceend is sent.
        run("as Bob /duelaccept Alice", "tick 200");
        String out = run("as Alice /dueladmin forceend Bob", "tick 40");
        assertTrue(out.contains("The duel of Bob was ended.") && out.contains("[to console] Bob left Pit"));
        // testhooks end runs the same end hook without a real match, and TestOpponent appears
        // where the forced end printed Bob.
        assertTrue(run("as Alice /dueladmin testhooks end Pit").contains("[to console] TestOpponent left Pit"));
    }

    @Test
    void reloadKeepsEditedConfig() throws Exception {
        // config.yml is edited on disk rather than through getConfig, so the 5-second timeout can
        // only take effect through the reload that rereads the file. The 100 ticks equal 5 seconds
        // at 20 ticks per second, which is enough for the request to expire.
        Path config = root.resolve("plugins/cduels/config.yml");
        Files.writeString(config, Files.readString(config).replace("request-timeout-seconds: 60", "request-timeout-seconds: 5"));
        run("as Alice /dueladmin reload");
        challenge();
        assertTrue(run("tick 100").contains("Your duel request expired."));
    }

    @Test
    void settingsMenuTakesATypedTimeoutInRange() throws Exception {
        // Clicking slot 28 of the settings menu asks for the request timeout and leaves the plugin
        // waiting for Alice's next chat line.
        assertTrue(run("as Alice /duelsadmin", "click Alice 28").contains("Type the request timeout in seconds (1-3600)"));
        // A tick follows each chat line because the listener hands the text to a later main-thread
        // task. The value 99999 is outside 1-3600 and is refused, and the next line, 45, is still
        // read as the value.
        assertTrue(run("chat Alice 99999", "tick").contains("The request timeout must be between 1 and 3600 seconds."));
        assertTrue(run("chat Alice 45", "tick").contains("Request timeout set to 45 seconds."));
        // Both the file on disk and the live config are checked, which shows that the value is
        // saved as well as applied.
        assertTrue(Files.readString(root.resolve("plugins/cduels/config.yml")).contains("request-timeout-seconds: 45"));
        assertEquals(45, plugin().getConfig().getInt("duel.request-timeout-seconds"));
    }

    @Test
    void errorPathsPrintTheirMessages() {
        assertTrue(run("as Alice /duel Nobody").contains("That player is not online."));
        assertTrue(run("as Alice /duel Alice").contains("You cannot duel yourself."));
        assertTrue(run("as Alice /dueladmin foo").contains("Unknown subcommand."));
        // A line without an as prefix is sent from the console, which gets the only-players reply.
        assertTrue(run("/duels stats").contains("[to console] [Duels] Only players can use this command."));
        assertTrue(run("as Bob /dueladmin list").contains("You do not have permission to do that."));
    }
}
