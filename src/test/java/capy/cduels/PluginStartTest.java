/* Jobs: the plug-in starts, moves data from the legacy folder, checks for updates, writes its files, and stops cleanly. */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PluginStartTest extends ServerTestBase {
    /**
     * Local HTTP server that answers the update check; it is started before the plug-in loads and
     * stopped after each test.
     */
    private HttpServer updates;

    /** A legacy folder whose config points the update check at a local server that answers 9.9.9. */
    @Override
    protected void loadExtraPlugins() {
        try {
            // Port 0 takes any free port, which is read back through getAddress to build the URL.
            updates = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            updates.createContext("/version", exchange -> {
                byte[] body = "9.9.9\n".getBytes(StandardCharsets.UTF_8);
                // The declared length matches the body exactly, and closing the exchange ends the
                // response.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            updates.start();
            // Written before the plug-in loads, so at start the legacy folder holds only this
            // config.yml.
            Path legacy = Files.createDirectories(root.resolve("plugins/CDuels"));
            Files.writeString(legacy.resolve("config.yml"), "compatibility:\n  update-check:\n    url: http://localhost:"
                    + updates.getAddress().getPort() + "/version\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterEach
    void stopUpdates() {
        updates.stop(0);
    }

    @Test
    void startWritesDataFilesAndStopSaves() {
        Path folder = root.resolve("plugins/cduels");
        for (String file : new String[] {"config.yml", "messages.yml", "menu.yml", "arenas.yml", "kits.yml", "mysql.yml"}) {
            assertTrue(Files.exists(folder.resolve(file)), file);
        }
        assertTrue(plugin().isEnabled());
        // Stopping writes duel-data.yml even though no match was played.
        server.stop();
        assertTrue(Files.exists(folder.resolve("duel-data.yml")));
    }

    @Test
    void legacyDataIsMovedAndTheUpdateCheckReadsIt() {
        // The legacy folder is gone after start, since its only file was moved out.
        assertFalse(Files.exists(root.resolve("plugins/CDuels")));
        run("join Alice");
        // Only the local server answers 9.9.9, and its URL was set only in the legacy config, so
        // this shows that the moved config is the one read.
        assertTrue(run("tick", "as Alice /duels help").contains("Updates: New version: 9.9.9"));
    }
}
