/*
 * Serves PlaceholderAPI requests under the "cd" identifier by turning a parameter string into text
 * from the plugin's duel, arena, kit and stats managers. Each request first tries the
 * top_<rank>_<field> leaderboard form. It then matches the lowercased parameter against a switch
 * in which several aliases share one value, and returns null for anything unknown so
 * PlaceholderAPI leaves it unresolved. The player can be null, so each per-player helper returns a
 * fixed default ("", "0", or stats for the nil UUID) instead of touching the player.
 */
package capy.cduels.placeholder;

import capy.cduels.CDuels;
import capy.cduels.data.PlayerDuelStats;
import capy.cduels.duel.DuelSession;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class CDuelsExpansion extends PlaceholderExpansion {
    private final CDuels plugin;
    private static final String AUTHOR = "example_author";
    private static final String VERSION = "1.4.0";
    /**
     * Matches the whole parameter, such as "top_3_wins": group 1 holds the rank digits and group 2
     * the field. It is case-sensitive, so callers lowercase the input first.
     */
    private static final Pattern TOP_PLACEHOLDER = Pattern.compile("^top_(\\d+)_(name|wins|won|lost|losses|rate)$");

    public CDuelsExpansion(CDuels plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "cd";
    }

    @Override
    public String getAuthor() {
        return AUTHOR;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Returning true keeps PlaceholderAPI from unregistering this expansion when expansions are
     * reloaded.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Leaderboard keys are checked first because their rank is variable and cannot be listed
        // as switch cases.
        String leaderboard = leaderboardValue(params);
        if (leaderboard != null) return leaderboard;
        return switch (params.toLowerCase()) {
            case "arenas_avalible", "arenas_available", "free_arenas" -> String.valueOf(plugin.duels().getFreeArenaCount());
            // The busy count is derived as total minus free; for example, 5 arenas with 2 free
            // gives "3".
            case "arenas_unavalible", "arenas_unavailable", "busy_arenas" -> String.valueOf(plugin.arenas().getArenas().size() - plugin.duels().getFreeArenaCount());
            case "total_arenas" -> String.valueOf(plugin.arenas().getArenas().size());
            case "total_duels", "current_duels", "active_fights" -> String.valueOf(plugin.duels().getActiveDuelCount());
            case "dueling_users", "players_dueling", "users_dueling" -> String.valueOf(plugin.duels().getDuelingUserCount());
            case "total_kits" -> String.valueOf(plugin.kits().getKitNames().size());
            case "pending_requests" -> String.valueOf(plugin.duels().getPendingRequestCount());
            case "spectators" -> String.valueOf(plugin.duels().getSpectatorCount());
            // Stat values come from playerStats, so a null player reads from a freshly constructed
            // stats object rather than a stored one.
            case "wins", "player_wins", "stats_wins" -> String.valueOf(playerStats(player).getWins());
            case "losses", "player_losses", "stats_losses" -> String.valueOf(playerStats(player).getLosses());
            case "battles", "battles_played", "fights_played", "matches_played", "stats_battles" ->
                    String.valueOf(playerStats(player).getBattlesPlayed());
            case "damage_dealt", "total_damage_dealt", "stats_damage_dealt" ->
                    plugin.stats().formatDouble(playerStats(player).getDamageDealt());
            case "damage_taken", "total_damage_taken", "stats_damage_taken" ->
                    plugin.stats().formatDouble(playerStats(player).getDamageTaken());
            case "winrate", "win_rate", "stats_winrate" -> playerStats(player).winRatePercentText();
            case "elo", "rating", "mmr", "stats_elo" -> String.valueOf(playerStats(player).getEloRating());
            case "queue_size", "queue_players" -> String.valueOf(plugin.duels().getQueueSize());
            case "kit_use", "kit_used", "current_kit" -> currentKit(player);
            case "oponent", "oponent_name", "opponent", "opponent_name" -> opponentName(player);
            case "oponent_health", "opponent_health" -> opponentHealth(player);
            case "health", "your_health", "self_health" -> selfHealth(player);
            case "in_duel", "is_dueling" -> String.valueOf(plugin.duels().getSession(player == null ? null : player.getUniqueId()) != null);
            case "free_arena", "available_arena" -> String.valueOf(plugin.duels().getFreeArenaCount());
            case "busy_arena", "unavailable_arena" -> String.valueOf(plugin.duels().getBusyArenaCount());
            case "pending_kit" -> pendingKit(player);
            default -> null;
        };
    }

    // Resolves top_<rank>_<field> leaderboard placeholders; null if params don't match that form.
    private String leaderboardValue(String params) {
        Matcher matcher = TOP_PLACEHOLDER.matcher(params.toLowerCase(Locale.ROOT));
        if (!matcher.matches()) {
            return null;
        }

        int rank;
        try {
            // The regex allows any number of digits, so a rank too large for an int, such as
            // top_99999999999_name, fails here and is treated as unknown.
            rank = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException exception) {
            return null;
        }
        // Ranks are 1-based, so top_0_wins returns null.
        if (rank < 1) {
            return null;
        }

        // topByWins is asked for exactly rank entries. When fewer exist, a missing rank reads as
        // "unknown" for names and "0" for numbers; for example, top_5_wins with three ranked
        // players gives "0".
        List<PlayerDuelStats> topPlayers = plugin.stats().topByWins(rank);
        if (rank > topPlayers.size()) {
            return matcher.group(2).equals("name") ? "unknown" : "0";
        }

        // Index rank - 1 converts the 1-based rank to the list position.
        PlayerDuelStats stats = topPlayers.get(rank - 1);
        return switch (matcher.group(2)) {
            case "name" -> playerName(stats.getPlayerId());
            case "wins", "won" -> String.valueOf(stats.getWins());
            case "lost", "losses" -> String.valueOf(stats.getLosses());
            // Win rate is rounded to a whole number, so 66.7 becomes "67".
            case "rate" -> String.valueOf(Math.round(stats.winRatePercent()));
            // Group 2 can only be one of the regex's words, all handled above; the default exists
            // because a switch expression over String needs one.
            default -> null;
        };
    }

    private String playerName(UUID playerId) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerId);
        // Players the server has no name for are shown by their UUID text.
        return player.getName() == null ? playerId.toString() : player.getName();
    }

    private String currentKit(Player player) {
        if (player == null) return "";
        // An active duel's kit takes precedence; otherwise the kit of a pending request is shown.
        if (plugin.duels().getSession(player.getUniqueId()) != null) return plugin.duels().getSession(player.getUniqueId()).getKitName();
        return plugin.duels().getPendingKitName(player.getUniqueId());
    }

    private String opponentName(Player player) {
        if (player == null || plugin.duels().getSession(player.getUniqueId()) == null) return "";
        DuelSession session = plugin.duels().getSession(player.getUniqueId());
        UUID opponentId = session.other(player.getUniqueId());
        // A testing opponent is reported with a fixed label instead of a looked-up name.
        if (session.isTestingPlayer(opponentId)) {
            return "TESTING";
        }
        Player opponent = opponentId == null ? null : plugin.getServer().getPlayer(opponentId);
        // An opponent who is not online yields an empty name.
        return opponent == null ? "" : opponent.getName();
    }

    private String opponentHealth(Player player) {
        if (player == null || plugin.duels().getSession(player.getUniqueId()) == null) return "0";
        DuelSession session = plugin.duels().getSession(player.getUniqueId());
        UUID opponentId = session.other(player.getUniqueId());
        Player opponent = opponentId == null ? null : plugin.getServer().getPlayer(opponentId);
        if (opponent == null) return "0";
        // Locale.US fixes the decimal point, so health 17.5 prints "17.5" and 20 prints "20.0" on
        // any server locale.
        return String.format(Locale.US, "%.1f", opponent.getHealth());
    }

    private String selfHealth(Player player) {
        if (player == null) return "0";
        return String.format(Locale.US, "%.1f", player.getHealth());
    }

    private String pendingKit(Player player) {
        if (player == null) return "";
        return plugin.duels().getPendingKitName(player.getUniqueId());
    }

    // Requests without a player get empty stats under the nil UUID.
    private PlayerDuelStats playerStats(Player player) {
        if (player == null) return new PlayerDuelStats(new UUID(0, 0));
        return plugin.stats().stats(player.getUniqueId());
    }
}
