/*
 * Keeps per-player duel statistics and a newest-first list of match records in memory, stored
 * either in a MySQL database or in a YAML file in the plugin's data folder. load reads mysql.yml.
 * When MySQL is enabled and a connection opens, it creates the tables and loads from them;
 * otherwise it reads duel-data.yml. Recording a match updates the in-memory stats (and Elo when
 * enabled), prepends history and trims it to the configured cap. It then writes either the changed
 * rows to MySQL or the whole YAML file. Whether mysqlConnection is non-null is what selects the
 * MySQL path in every method, so load runs first to pick the store and fill the maps.
 */
package capy.cduels.data;

import capy.cduels.util.DuelEloUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToDoubleFunction;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class DuelStatsService {

    private final JavaPlugin plugin;
    private final File dataFile;
    private final File mysqlFile;
    /**
     * Player id to stats. LinkedHashMap keeps insertion order, so ties in the leaderboards and the
     * order of the YAML stats section follow the order in which players were loaded or first
     * looked up.
     */
    private final Map<UUID, PlayerDuelStats> statsByPlayer = new LinkedHashMap<>();
    /**
     * Newest-first: index 0 is the latest match. The recorders prepend, and trimming drops from
     * the end.
     */
    private final List<DuelHistoryEntry> history = new ArrayList<>();

    /**
     * Non-null only while a MySQL connection is open. Save and record branch on this field rather
     * than on mysqlEnabled, so a failed connect or a failed load leaves YAML in use.
     */
    private Connection mysqlConnection;
    private boolean mysqlEnabled;
    /**
     * Read from mysql.yml and prepended to both table names; the default cduels_ gives
     * cduels_player_stats and cduels_duel_history.
     */
    private String mysqlTablePrefix;
    /**
     * mysql.yml as the last load read it, for opening the connection again after the server has
     * dropped it.
     */
    private YamlConfiguration mysqlSettings;

    /**
     * Only builds file paths under the plugin's data folder; nothing is read or connected until
     * load is called.
     */
    public DuelStatsService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "duel-data.yml");
        this.mysqlFile = new File(plugin.getDataFolder(), "mysql.yml");
    }

    /**
     * Clears in-memory state and closes a connection from an earlier load first, so a second call
     * reloads rather than merges.
     */
    public void load() {
        statsByPlayer.clear();
        history.clear();
        closeMysql();

        YamlConfiguration mysql = YamlConfiguration.loadConfiguration(mysqlFile);
        this.mysqlSettings = mysql;
        this.mysqlEnabled = mysql.getBoolean("mysql.enabled", false);
        this.mysqlTablePrefix = mysql.getString("mysql.table-prefix", "cduels_");

        // connectMySql sets mysqlConnection as a side effect. Short-circuiting skips any
        // connection attempt when MySQL is disabled.
        if (mysqlEnabled && connectMySql(mysql)) {
            try {
                createMysqlTables();
                loadFromMysql();
                plugin.getLogger().info("[Stats] Loaded duel stats and history from MySQL.");
                return;
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "[Stats] Failed loading from MySQL, falling back to duel-data.yml.", exception);
                // closeMysql nulls the connection, so the YAML load below runs, into maps emptied
                // of what MySQL filled, and later saves go to the YAML file.
                closeMysql();
                statsByPlayer.clear();
                history.clear();
            }
        }

        loadFromYaml();
        plugin.getLogger().info("[Stats] Loaded duel stats and history from duel-data.yml.");
    }

    /**
     * Saves before closing, because save picks its target from whether the connection is still
     * open.
     */
    public void shutdown() {
        save();
        closeMysql();
    }

    /**
     * Full flush. The MySQL path upserts every player and rewrites the history table; the YAML
     * path rewrites the whole file.
     */
    public synchronized void save() {
        if (mysqlConnectionOpen()) {
            saveAllToMysql();
            return;
        }

        saveToYaml();
    }

    /**
     * A null id gets a detached record that is never stored, so changes to it are lost. A non-null
     * id is created and stored on first request, so even a plain lookup adds an entry that later
     * saves persist.
     */
    public synchronized PlayerDuelStats stats(UUID playerId) {
        if (playerId == null) {
            return new PlayerDuelStats(new UUID(0L, 0L));
        }
        return statsByPlayer.computeIfAbsent(playerId, PlayerDuelStats::new);
    }

    public synchronized void recordMatch(UUID winnerId,
                                         UUID loserId,
                                         String kit,
                                         String arena,
                                         String reason,
                                         double winnerDamageDealt,
                                         double winnerDamageTaken,
                                         double loserDamageDealt,
                                         double loserDamageTaken) {
        // A null on either side drops the match with no change to stats or history.
        if (winnerId == null || loserId == null) {
            return;
        }

        PlayerDuelStats winnerStats = stats(winnerId);
        PlayerDuelStats loserStats = stats(loserId);

        // Raw damage values reach the stats objects, which ignore negative amounts; the history
        // entry below clamps them to zero.
        winnerStats.addWin(winnerDamageDealt, winnerDamageTaken);
        loserStats.addLoss(loserDamageDealt, loserDamageTaken);

        // The flag is read from plugin config on every match, and defaults to on when the key is
        // absent.
        if (plugin.getConfig().getBoolean("duel.elo.enabled", true)) {
            applyElo(winnerStats, loserStats);
        }

        DuelHistoryEntry entry = new DuelHistoryEntry(
            System.currentTimeMillis(),
            winnerId,
            loserId,
            safe(kit),
            safe(arena),
            safe(reason),
            Math.max(0.0D, winnerDamageDealt),
            Math.max(0.0D, loserDamageDealt)
        );

        // Prepending keeps the list newest-first.
        history.add(0, entry);

        // The cap comes from config but never goes below 20: a configured 10 gives 20, and a
        // missing key gives 500.
        int maxHistory = Math.max(20, plugin.getConfig().getInt("duel.history-max-records", 500));
        // Removing from the tail drops the oldest records.
        while (history.size() > maxHistory) {
            history.remove(history.size() - 1);
        }

        // MySQL writes only the two stats rows and the new entry, then prunes the table to the
        // same cap. The YAML path rewrites the entire file for each match.
        if (mysqlConnectionOpen()) {
            persistStatsRow(winnerStats);
            persistStatsRow(loserStats);
            persistHistoryRow(entry);
            pruneMysqlHistory(maxHistory);
        } else {
            saveToYaml();
        }
    }

    /**
     * One winner beats every listed loser. The winner gets a single win, while each loser gets a
     * loss and its own history entry.
     */
    public synchronized void recordFreeForAll(UUID winnerId,
                                             List<UUID> loserIds,
                                             String kit,
                                             String arena,
                                             String reason,
                                             ToDoubleFunction<UUID> damageDealt,
                                             ToDoubleFunction<UUID> damageTaken) {
        if (winnerId == null || loserIds == null || loserIds.isEmpty()) {
            return;
        }

        PlayerDuelStats winnerStats = stats(winnerId);
        // The winner's damage is taken once, however many losers there are.
        winnerStats.addWin(damageDealt.applyAsDouble(winnerId), damageTaken.applyAsDouble(winnerId));

        List<DuelHistoryEntry> entries = new ArrayList<>();
        for (UUID loserId : loserIds) {
            // Nulls and the winner's own id are skipped. A loser listed twice is not deduplicated
            // and gets a second loss and entry.
            if (loserId == null || loserId.equals(winnerId)) continue;
            PlayerDuelStats loserStats = stats(loserId);
            loserStats.addLoss(damageDealt.applyAsDouble(loserId), damageTaken.applyAsDouble(loserId));

            // Elo is applied loser by loser, so each step starts from the winner's rating as
            // already raised by the earlier losers.
            if (plugin.getConfig().getBoolean("duel.elo.enabled", true)) {
                applyElo(winnerStats, loserStats);
            }

            // Each entry takes its own timestamp, and the damage functions are called again here
            // rather than reused from above.
            entries.add(new DuelHistoryEntry(
                System.currentTimeMillis(),
                winnerId,
                loserId,
                safe(kit),
                safe(arena),
                safe(reason),
                Math.max(0.0D, damageDealt.applyAsDouble(winnerId)),
                Math.max(0.0D, damageDealt.applyAsDouble(loserId))
            ));
        }

        // The batch goes to the front in loser-list order, so the first listed loser sits at index
        // 0.
        history.addAll(0, entries);

        int maxHistory = Math.max(20, plugin.getConfig().getInt("duel.history-max-records", 500));
        while (history.size() > maxHistory) {
            history.remove(history.size() - 1);
        }

        if (mysqlConnectionOpen()) {
            persistStatsRow(winnerStats);
            for (UUID loserId : loserIds) {
                // stats returns the same stored objects that were updated above, so these writes
                // carry the new values.
                if (loserId != null && !loserId.equals(winnerId)) persistStatsRow(stats(loserId));
            }
            // Rows are inserted in loser-list order, so their auto-increment ids rise in that
            // order.
            for (DuelHistoryEntry entry : entries) {
                persistHistoryRow(entry);
            }
            pruneMysqlHistory(maxHistory);
        } else {
            saveToYaml();
        }
    }

    /**
     * The K-factor comes from config and is clamped to at least 1: 0 or a negative gives 1, and a
     * missing key gives 32. Both new ratings are computed from the pre-match ratings before either
     * is set.
     */
    private void applyElo(PlayerDuelStats winnerStats, PlayerDuelStats loserStats) {
        int kFactor = Math.max(1, plugin.getConfig().getInt("duel.elo.k-factor", 32));
        DuelEloUtil.EloResult result = DuelEloUtil.calculate(
            winnerStats.getEloRating(),
            loserStats.getEloRating(),
            kFactor
        );
        winnerStats.setEloRating(result.winnerRating());
        loserStats.setEloRating(result.loserRating());
    }

    /**
     * Same calculation as applyElo without storing the result. The stats lookups still create
     * stored entries for players not yet seen.
     */
    public DuelEloUtil.EloResult previewEloChange(UUID winnerId, UUID loserId) {
        PlayerDuelStats winnerStats = stats(winnerId);
        PlayerDuelStats loserStats = stats(loserId);
        int kFactor = Math.max(1, plugin.getConfig().getInt("duel.elo.k-factor", 32));
        return DuelEloUtil.calculate(
            winnerStats.getEloRating(),
            loserStats.getEloRating(),
            kFactor
        );
    }

    public synchronized List<DuelHistoryEntry> history() {
        // Returns an unmodifiable snapshot; matches recorded later do not appear in it.
        return List.copyOf(history);
    }

    public synchronized List<DuelHistoryEntry> historyFor(UUID playerId) {
        // A null id yields an empty immutable list. Otherwise the result is a new list of matching
        // entries, still newest-first.
        if (playerId == null) return List.of();
        return history.stream()
                .filter(entry -> playerId.equals(entry.winnerId()) || playerId.equals(entry.loserId()))
                .collect(Collectors.toList());
    }

    public synchronized String formatDouble(double value) {
        // Negatives print as zero, and Locale.US forces a dot separator: 3.14159 gives "3.14" and
        // -5 gives "0.00".
        return String.format(Locale.US, "%.2f", Math.max(0.0D, value));
    }

    public synchronized List<PlayerDuelStats> topByWins(int limit) {
        // Any limit below 1 becomes 1. Players with no battles are filtered out, and ties keep map
        // order.
        int safeLimit = Math.max(1, limit);
        return statsByPlayer.values()
                .stream()
                .filter(stats -> stats.getBattlesPlayed() > 0)
                .sorted(Comparator.comparingLong(PlayerDuelStats::getWins).reversed())
                .limit(safeLimit)
                .collect(Collectors.toList());
    }

    public synchronized List<PlayerDuelStats> topByWinRate(int limit) {
        int safeLimit = Math.max(1, limit);
        // Sorts by win rate descending, with wins descending as the tiebreak. Of two players at
        // 100% with 3 and 1 wins, the one with 3 comes first.
        return statsByPlayer.values()
                .stream()
                .filter(stats -> stats.getBattlesPlayed() > 0)
                .sorted(Comparator
                        .comparingDouble(PlayerDuelStats::winRatePercent)
                        .reversed()
                        .thenComparing(Comparator.comparingLong(PlayerDuelStats::getWins).reversed()))
                .limit(safeLimit)
                .collect(Collectors.toList());
    }

    public synchronized List<PlayerDuelStats> topByDamage(int limit) {
        int safeLimit = Math.max(1, limit);
        // There is no battles filter here, so entries created by lookups alone can appear with
        // zero damage.
        return statsByPlayer.values()
                .stream()
                .sorted(Comparator.comparingDouble(PlayerDuelStats::getDamageDealt).reversed())
                .limit(safeLimit)
                .collect(Collectors.toList());
    }

    public synchronized List<PlayerDuelStats> topByElo(int limit) {
        int safeLimit = Math.max(1, limit);
        // Also unfiltered, so players with no battles are ranked by their stored rating.
        return statsByPlayer.values()
                .stream()
                .sorted(Comparator.comparingInt(PlayerDuelStats::getEloRating).reversed())
                .limit(safeLimit)
                .collect(Collectors.toList());
    }

    /**
     * Adds to the maps without clearing them; load clears them beforehand.
     */
    private void loadFromYaml() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile);

        ConfigurationSection statsSection = yaml.getConfigurationSection("stats");
        if (statsSection != null) {
            for (String key : statsSection.getKeys(false)) {
                UUID playerId;
                try {
                    // Keys that are not valid UUIDs are skipped.
                    playerId = UUID.fromString(key);
                } catch (IllegalArgumentException exception) {
                    continue;
                }

                ConfigurationSection section = statsSection.getConfigurationSection(key);
                if (section == null) {
                    continue;
                }

                PlayerDuelStats stats = new PlayerDuelStats(playerId);
                stats.setBattlesPlayed(section.getLong("battles-played", 0L));
                stats.setWins(section.getLong("wins", 0L));
                stats.setLosses(section.getLong("losses", 0L));
                stats.setDamageDealt(section.getDouble("damage-dealt", 0.0D));
                stats.setDamageTaken(section.getDouble("damage-taken", 0.0D));
                // A missing elo key defaults to 1000, the same default as the MySQL column.
                stats.setEloRating(section.getInt("elo", DuelEloUtil.DEFAULT_ELO));
                statsByPlayer.put(playerId, stats);
            }
        }

        // getMapList gives an empty list when the history key is absent.
        List<Map<?, ?>> rows = yaml.getMapList("history");
        for (Map<?, ?> row : rows) {
            try {
                UUID winner = UUID.fromString(rowValue(row, "winner", ""));
                UUID loser = UUID.fromString(rowValue(row, "loser", ""));
                // Every value goes through String.valueOf before parsing, so numbers YAML reads
                // back as Integer, Long or Double all parse. Any parse failure skips only that
                // row.
                long timestamp = Long.parseLong(rowValue(row, "timestamp", "0"));
                String kit = safe(rowValue(row, "kit", "unknown"));
                String arena = safe(rowValue(row, "arena", "unknown"));
                String reason = safe(rowValue(row, "reason", "unknown"));
                double winnerDamage = Double.parseDouble(rowValue(row, "winner-damage", "0.0"));
                double loserDamage = Double.parseDouble(rowValue(row, "loser-damage", "0.0"));

                // Rows are appended in file order; saveToYaml writes them newest-first, so the
                // order carries over.
                history.add(new DuelHistoryEntry(
                    timestamp,
                    winner,
                    loser,
                    kit,
                    arena,
                    reason,
                    winnerDamage,
                    loserDamage
                ));
            } catch (Exception ignored) {
                // Ignore malformed rows and keep loading the rest.
            }
        }
    }

    /**
     * A missing key or a null value gives the fallback; any other value is stringified.
     */
    private String rowValue(Map<?, ?> row, String key, String fallback) {
        if (row == null || key == null || !row.containsKey(key)) {
            return fallback;
        }

        Object value = row.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    /**
     * Builds a fresh config purely from memory and overwrites the file, so anything no longer in
     * memory vanishes from disk. Write errors are logged, not thrown.
     */
    private void saveToYaml() {
        YamlConfiguration yaml = new YamlConfiguration();

        for (Map.Entry<UUID, PlayerDuelStats> entry : statsByPlayer.entrySet()) {
            // The UUID string is the key, which loadFromYaml parses back with UUID.fromString.
            String path = "stats." + entry.getKey();
            PlayerDuelStats stats = entry.getValue();
            yaml.set(path + ".battles-played", stats.getBattlesPlayed());
            yaml.set(path + ".wins", stats.getWins());
            yaml.set(path + ".losses", stats.getLosses());
            yaml.set(path + ".damage-dealt", stats.getDamageDealt());
            yaml.set(path + ".damage-taken", stats.getDamageTaken());
            yaml.set(path + ".elo", stats.getEloRating());
        }

        // Each record becomes a map with the same keys that loadFromYaml reads.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DuelHistoryEntry entry : history) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("timestamp", entry.timestamp());
            row.put("winner", entry.winnerId().toString());
            row.put("loser", entry.loserId().toString());
            row.put("kit", entry.kit());
            row.put("arena", entry.arena());
            row.put("reason", entry.reason());
            row.put("winner-damage", entry.winnerDamageDealt());
            row.put("loser-damage", entry.loserDamageDealt());
            rows.add(row);
        }
        yaml.set("history", rows);

        try {
            yaml.save(dataFile);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "[Stats] Failed to save duel-data.yml", exception);
        }
    }

    /**
     * Opens the connection again when the server has dropped it, for example after its wait
     * timeout. A failed connect nulls the field, as at load, so the YAML path takes over.
     */
    private boolean mysqlConnectionOpen() {
        try {
            if (mysqlConnection != null && !mysqlConnection.isValid(5)) {
                closeMysql();
                connectMySql(mysqlSettings);
            }
        } catch (SQLException ignored) {
            // isValid throws only for a negative timeout.
        }
        return mysqlConnection != null;
    }

    private boolean connectMySql(YamlConfiguration mysql) {
        String host = mysql.getString("mysql.host", "127.0.0.1");
        int port = mysql.getInt("mysql.port", 3306);
        String database = mysql.getString("mysql.database", "cduels");
        String username = mysql.getString("mysql.username", "root");
        String password = mysql.getString("mysql.password", "");
        boolean ssl = mysql.getBoolean("mysql.ssl", false);

        String url = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useSSL=" + ssl
                + "&allowPublicKeyRetrieval=true"
                + "&serverTimezone=UTC";

        try {
            mysqlConnection = DriverManager.getConnection(url, username, password);
            return true;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "[Stats] Unable to connect to MySQL.", exception);
            mysqlConnection = null;
            return false;
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS lets this run on every load without touching existing data.
     */
    private void createMysqlTables() throws SQLException {
        String statsTable = mysqlTablePrefix + "player_stats";
        String historyTable = mysqlTablePrefix + "duel_history";

        try (Statement statement = mysqlConnection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + statsTable + "` ("
                    + "`player_uuid` VARCHAR(36) PRIMARY KEY,"
                    + "`battles_played` BIGINT NOT NULL DEFAULT 0,"
                    + "`wins` BIGINT NOT NULL DEFAULT 0,"
                    + "`losses` BIGINT NOT NULL DEFAULT 0,"
                    + "`damage_dealt` DOUBLE NOT NULL DEFAULT 0,"
                    + "`damage_taken` DOUBLE NOT NULL DEFAULT 0,"
                    + "`elo_rating` INT NOT NULL DEFAULT 1000"
                    + ")");

            // Migration: add elo_rating if it doesn't exist
            try {
                // When the column is added, existing rows receive the 1000 default. Any
                // SQLException from this statement is swallowed, not only a duplicate column.
                statement.executeUpdate("ALTER TABLE `" + statsTable + "` ADD COLUMN `elo_rating` INT NOT NULL DEFAULT 1000");
            } catch (SQLException ignored) {
                // Column likely already exists
            }

            // The auto-increment id, not the timestamp, is what loading and pruning order by.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + historyTable + "` ("
                    + "`id` BIGINT AUTO_INCREMENT PRIMARY KEY,"
                    + "`timestamp` BIGINT NOT NULL,"
                    + "`winner_uuid` VARCHAR(36) NOT NULL,"
                    + "`loser_uuid` VARCHAR(36) NOT NULL,"
                    + "`kit` VARCHAR(64) NOT NULL,"
                    + "`arena` VARCHAR(64) NOT NULL,"
                    + "`reason` VARCHAR(64) NOT NULL,"
                    + "`winner_damage` DOUBLE NOT NULL DEFAULT 0,"
                    + "`loser_damage` DOUBLE NOT NULL DEFAULT 0"
                    + ")");
        }
    }

    /**
     * Throws instead of logging, so load can fall back to YAML.
     */
    private void loadFromMysql() throws SQLException {
        statsByPlayer.clear();
        history.clear();

        String statsTable = mysqlTablePrefix + "player_stats";
        String historyTable = mysqlTablePrefix + "duel_history";

        try (Statement statement = mysqlConnection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT player_uuid, battles_played, wins, losses, damage_dealt, damage_taken, elo_rating FROM `" + statsTable + "`")) {
            while (rs.next()) {
                UUID playerId;
                try {
                    // Rows whose player_uuid does not parse are skipped.
                    playerId = UUID.fromString(rs.getString("player_uuid"));
                } catch (IllegalArgumentException exception) {
                    continue;
                }

                PlayerDuelStats stats = new PlayerDuelStats(playerId);
                stats.setBattlesPlayed(rs.getLong("battles_played"));
                stats.setWins(rs.getLong("wins"));
                stats.setLosses(rs.getLong("losses"));
                stats.setDamageDealt(rs.getDouble("damage_dealt"));
                stats.setDamageTaken(rs.getDouble("damage_taken"));
                // If reading the rating column fails, the player falls back to 1000.
                try {
                    stats.setEloRating(rs.getInt("elo_rating"));
                } catch (SQLException ignored) {
                    stats.setEloRating(DuelEloUtil.DEFAULT_ELO);
                }
                statsByPlayer.put(playerId, stats);
            }
        }

        // The same cap as recording. ORDER BY id DESC reads newest first, matching the in-memory
        // order.
        int maxHistory = Math.max(20, plugin.getConfig().getInt("duel.history-max-records", 500));
        try (PreparedStatement statement = mysqlConnection.prepareStatement(
                "SELECT timestamp, winner_uuid, loser_uuid, kit, arena, reason, winner_damage, loser_damage FROM `"
                        + historyTable + "` ORDER BY id DESC LIMIT ?")) {
            statement.setInt(1, maxHistory);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    UUID winner;
                    UUID loser;
                    try {
                        winner = UUID.fromString(rs.getString("winner_uuid"));
                        loser = UUID.fromString(rs.getString("loser_uuid"));
                    } catch (IllegalArgumentException exception) {
                        continue;
                    }

                    history.add(new DuelHistoryEntry(
                            rs.getLong("timestamp"),
                            winner,
                            loser,
                            safe(rs.getString("kit")),
                            safe(rs.getString("arena")),
                            safe(rs.getString("reason")),
                            rs.getDouble("winner_damage"),
                            rs.getDouble("loser_damage")
                    ));
                }
            }
        }
    }

    /**
     * Upserts every player, then empties and refills the history table. The persist methods log
     * their own row failures, so only a failed DELETE skips reinsertion.
     */
    private void saveAllToMysql() {
        for (PlayerDuelStats stats : statsByPlayer.values()) {
            persistStatsRow(stats);
        }

        try {
            String historyTable = mysqlTablePrefix + "duel_history";
            try (Statement statement = mysqlConnection.createStatement()) {
                statement.executeUpdate("DELETE FROM `" + historyTable + "`");
            }

            // History is kept newest-first; insert oldest-first so the newest rows get the highest ids.
            for (int index = history.size() - 1; index >= 0; index--) {
                persistHistoryRow(history.get(index));
            }
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "[Stats] Failed to sync duel history to MySQL.", exception);
        }
    }

    /**
     * Upsert keyed on the player_uuid primary key. On a duplicate it overwrites every counter with
     * the in-memory values rather than adding to them.
     */
    private void persistStatsRow(PlayerDuelStats stats) {
        if (mysqlConnection == null || stats == null) {
            return;
        }

        String table = mysqlTablePrefix + "player_stats";
        String sql = "INSERT INTO `" + table + "` (player_uuid, battles_played, wins, losses, damage_dealt, damage_taken, elo_rating) VALUES (?, ?, ?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE battles_played=VALUES(battles_played), wins=VALUES(wins), losses=VALUES(losses), "
                + "damage_dealt=VALUES(damage_dealt), damage_taken=VALUES(damage_taken), elo_rating=VALUES(elo_rating)";

        try (PreparedStatement statement = mysqlConnection.prepareStatement(sql)) {
            statement.setString(1, stats.getPlayerId().toString());
            statement.setLong(2, stats.getBattlesPlayed());
            statement.setLong(3, stats.getWins());
            statement.setLong(4, stats.getLosses());
            statement.setDouble(5, stats.getDamageDealt());
            statement.setDouble(6, stats.getDamageTaken());
            statement.setInt(7, stats.getEloRating());
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "[Stats] Failed persisting player stats to MySQL.", exception);
        }
    }

    /**
     * The database assigns the id. A failure is logged and the in-memory history is unaffected.
     */
    private void persistHistoryRow(DuelHistoryEntry entry) {
        if (mysqlConnection == null || entry == null) {
            return;
        }

        String table = mysqlTablePrefix + "duel_history";
        String sql = "INSERT INTO `" + table + "` (timestamp, winner_uuid, loser_uuid, kit, arena, reason, winner_damage, loser_damage) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement statement = mysqlConnection.prepareStatement(sql)) {
            statement.setLong(1, entry.timestamp());
            statement.setString(2, entry.winnerId().toString());
            statement.setString(3, entry.loserId().toString());
            statement.setString(4, safe(entry.kit()));
            statement.setString(5, safe(entry.arena()));
            statement.setString(6, safe(entry.reason()));
            statement.setDouble(7, entry.winnerDamageDealt());
            statement.setDouble(8, entry.loserDamageDealt());
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "[Stats] Failed persisting duel history row to MySQL.", exception);
        }
    }

    /**
     * Keeps the maxHistory highest ids: with a cap of 500 and 503 rows, the 3 lowest ids are
     * deleted. The extra derived table wraps the LIMIT subquery because MySQL rejects LIMIT
     * directly inside IN and rejects selecting from the table being deleted.
     */
    private void pruneMysqlHistory(int maxHistory) {
        if (mysqlConnection == null) {
            return;
        }

        String table = mysqlTablePrefix + "duel_history";
        String sql = "DELETE FROM `" + table + "` WHERE id NOT IN (SELECT id FROM (SELECT id FROM `" + table
                + "` ORDER BY id DESC LIMIT ?) AS keep_rows)";
        try (PreparedStatement statement = mysqlConnection.prepareStatement(sql)) {
            statement.setInt(1, maxHistory);
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "[Stats] Failed pruning MySQL duel history.", exception);
        }
    }

    /**
     * The finally nulls the field even when close fails, so the other methods switch to the YAML
     * path.
     */
    private void closeMysql() {
        if (mysqlConnection == null) {
            return;
        }

        try {
            mysqlConnection.close();
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "[Stats] Failed closing MySQL connection.", exception);
        } finally {
            mysqlConnection = null;
        }
    }

    /**
     * Null, empty or whitespace-only text becomes "unknown": "  " gives "unknown", and "Arena1" is
     * returned unchanged.
     */
    private String safe(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }
}
