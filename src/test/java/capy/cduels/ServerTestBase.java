/* Test helper: starts the stand-in server in a temporary folder and enables CDuels from the built classes. */
package capy.cduels;

import java.nio.file.Path;

import capy.stubs.server.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

public abstract class ServerTestBase {
    @TempDir
    protected Path root;
    protected StandInServer server;

    @BeforeEach
    void startServer() {
        server = StandInServer.start(root, false);
        loadExtraPlugins();
        server.loadPlugin(Path.of("target/classes").toAbsolutePath());
    }

    /** Stops the server and starts it again in the same folder. */
    protected void restart() {
        server.stop();
        startServer();
    }

    /** Loads the PlaceholderAPI or WorldGuard stand-in first where a test needs it. */
    protected void loadExtraPlugins() {
    }

    protected void loadStub(String name) {
        server.loadPlugin(Path.of("stubs", name, "target", name + "-1.0.jar").toAbsolutePath());
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Runs console lines in order and returns everything they printed. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(server.run(line));
        }
        return out.toString();
    }

    /** Alice (op) and Bob join; Alice makes arena Pit with two spawns and kit Sword holding a diamond sword. */
    protected void arenaAndKit() {
        run("join Alice op", "join Bob",
                "as Alice /dueladmin create Pit world",
                "tp Alice 0 64 0", "as Alice /dueladmin edit Pit playerspawn 1",
                "tp Alice 10 64 0", "as Alice /dueladmin edit Pit playerspawn 2",
                "give Alice DIAMOND_SWORD", "as Alice /dueladmin kitcreate Sword",
                "click Alice 81", "click Alice 0", "click Alice 45");
    }

    /** Alice challenges Bob with kit Sword; returns what that printed. */
    protected String challenge() {
        return run("as Alice /duel Bob", "click Alice 0");
    }

    /** A challenge, accepted and played until Bob dies after Alice hit him for 5. */
    protected String aliceBeatsBob() {
        challenge();
        return run("as Bob /duelaccept Alice", "tick 200", "damage Bob 5 by Alice", "death Bob");
    }

    protected CDuels plugin() {
        return (CDuels) server.getPluginManager().getPlugin("cduels");
    }
}
