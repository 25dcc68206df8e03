/* Job: stats and history in MySQL on the local MariaDB (cduels_test, user cduels), a dropped connection, and the YAML fallback on a wrong password or a reload with MySQL off. */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import capy.stubs.server.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MysqlStatsTest extends ServerTestBase {
    /**
     * Points at the local test database; with SSL off, allowPublicKeyRetrieval lets the driver
     * fetch the server's key for password login.
     */
    private static final String URL = "jdbc:mysql://localhost:3306/cduels_test?allowPublicKeyRetrieval=true&useSSL=false";
    /**
     * The nano-time prefix gives each test instance its own table names, so runs sharing the
     * database stay apart, and dropTables removes exactly these tables.
     */
    private final String prefix = "t" + System.nanoTime() + "_";
    /**
     * Read by loadExtraPlugins each time it writes mysql.yml; the wrong-password test changes it
     * before writing the file again.
     */
    private String password = "cduels";

    @Override
    protected void loadExtraPlugins() {
        try {
            // Runs in startServer before the plug-in loads, so the plug-in finds MySQL enabled
            // with this prefix at start; the password is single-quoted so YAML reads it as text.
            Path folder = Files.createDirectories(root.resolve("plugins/cduels"));
            Files.writeString(folder.resolve("mysql.yml"), "mysql:\n  enabled: true\n  host: localhost\n  port: 3306\n"
                    + "  database: cduels_test\n  username: cduels\n  password: '" + password + "'\n  table-prefix: " + prefix + "\n");
        } catch (java.io.IOException e) {
            // The overridden method declares no checked exceptions, so the write failure is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @AfterEach
    void dropTables() throws Exception {
        // JUnit runs this before the base class's stopServer, so stopping here lets the plug-in
        // finish writing before the tables are dropped.
        server.stop();
        try (Connection connection = DriverManager.getConnection(URL, "cduels", "cduels");
                Statement statement = connection.createStatement()) {
            statement.executeUpdate("DROP TABLE IF EXISTS `" + prefix + "player_stats`, `" + prefix + "duel_history`");
        }
    }

    @Test
    void aFinishedDuelIsInTheTablesAndSurvivesARestart() throws Exception {
        arenaAndKit();
        aliceBeatsBob();
        try (Connection connection = DriverManager.getConnection(URL, "cduels", "cduels");
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT wins, losses, elo_rating FROM `" + prefix + "player_stats` ORDER BY wins")) {
            assertTrue(rs.next());
            assertEquals("0 1 984", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
            assertTrue(rs.next());
            assertEquals("1 0 1016", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
        }
        restart();
        run("join Bob");
        String out = run("as Bob /duels stats", "as Bob /duels history Bob");
        assertTrue(out.contains("ELO: 984") && out.contains("1. LOSS vs"));
        // duel-data.yml must be absent or lack Bob's 984, so the stats went to MySQL and not to
        // YAML.
        assertTrue(!Files.exists(root.resolve("plugins/cduels/duel-data.yml"))
                || !Files.readString(root.resolve("plugins/cduels/duel-data.yml")).contains("984"));
    }

    @Test
    void aWrongPasswordLogsAndFallsBackToYaml() throws Exception {
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The server is restarted by hand rather than through restart(), so the log handler can be
        // added between the server start and the plug-in load.
        server.stop();
        server = StandInServer.start(root, false);
        // Held here, since the log manager keeps loggers only weakly.
        Logger log = Logger.getLogger("cduels");
        log.addHandler(handler);
        password = "wrong";
        loadExtraPlugins();
        server.loadPlugin(Path.of("target/classes").toAbsolutePath());
        log.removeHandler(handler);
        assertTrue(logged.contains("[Stats] Unable to connect to MySQL."));
        arenaAndKit();
        aliceBeatsBob();
        server.stop();
        // With MySQL unreachable, stopping writes Alice's 1016 to duel-data.yml.
        assertTrue(Files.readString(root.resolve("plugins/cduels/duel-data.yml")).contains("1016"));
    }

    @Test
    void aConnectionDroppedByTheServerIsOpenedAgainForTheNextMatch() throws Exception {
        arenaAndKit();
        aliceBeatsBob();
        try (Connection connection = DriverManager.getConnection(URL, "cduels", "cduels");
                Statement statement = connection.createStatement()) {
            List<Long> ids = new ArrayList<>();
            // Lists every session of user cduels except this one, which includes the plug-in's
            // connections, and kills them all.
            try (ResultSet rs = statement.executeQuery("SELECT ID FROM information_schema.PROCESSLIST WHERE USER = 'cduels' AND ID <> CONNECTION_ID()")) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
            for (long id : ids) {
                statement.executeUpdate("KILL CONNECTION " + id);
            }
            // Both matches must reach duel_history, so the plug-in has to open a new connection
            // for the second one.
            aliceBeatsBob();
            try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM `" + prefix + "duel_history`")) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
            }
        }
    }

    @Test
    void aReloadWithMysqlTurnedOffSavesToYaml() throws Exception {
        arenaAndKit();
        // The reload rereads mysql.yml, now turned off; the file is checked without stopping the
        // server, so the YAML store must have written by the time the match ended.
        Files.writeString(root.resolve("plugins/cduels/mysql.yml"), "mysql:\n  enabled: false\n");
        run("as Alice /dueladmin reload");
        aliceBeatsBob();
        assertTrue(Files.readString(root.resolve("plugins/cduels/duel-data.yml")).contains("1016"));
    }
}
