/*
 * Handles the player-facing duels command by splitting on its first argument. It either forwards
 * the request to DuelManager or builds a paged listing of active duels, leaderboards, stats or
 * history from plugin stats and config. Every path replies through MessageService keys and returns
 * true, so Bukkit never prints its own usage text. Tab completion offers the same subcommands, and
 * it applies the same leaderboard-enabled and history-permission checks the executor and help text
 * use. The three paged listings share one clamp-and-slice pattern: an out-of-range page snaps to
 * the nearest valid page instead of failing.
 */
package capy.cduels.command;

import capy.cduels.CDuels;
import capy.cduels.data.DuelHistoryEntry;
import capy.cduels.data.MessageService;
import capy.cduels.data.PlayerDuelStats;
import capy.cduels.duel.DuelManager;
import capy.cduels.duel.DuelSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Serves as both executor and tab completer. It keeps no mutable state of its own, so every call
 * reads the current config values and the duel manager's live data.
 */
public class DuelsCommand implements TabExecutor {
    /**
     * Leaderboard ranking key. metricLabel, metricValue and the fetch switch in sendLeaderboard
     * all switch over it without a default, so adding a constant makes those switch expressions
     * fail to compile until each one handles it.
     */
    private enum LeaderboardMetric {
        WINS,
        WINRATE,
        DAMAGE,
        ELO
    }

    private final CDuels plugin;
    private final DuelManager duelManager;
    private final MessageService messages;

    public DuelsCommand(CDuels plugin, DuelManager duelManager, MessageService messages) {
        this.plugin = plugin;
        this.duelManager = duelManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are turned away first, because every subcommand acts on a
        // Player.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        // This base permission gates every subcommand, including help. Some branches below also
        // require a second, narrower node.
        if (!player.hasPermission("cduels.command.duels")) {
            messages.send(player, "no-permission");
            return true;
        }
        if (args.length == 0) {
            sendTextHelp(player);
            return true;
        }

        // Lowercasing makes subcommand names case-insensitive, so "LIST" and "list" take the same
        // branch.
        String sub = args[0].toLowerCase();
        if ("help".equals(sub)) {
            sendTextHelp(player);
            return true;
        }
        if ("lobby".equals(sub)) {
            duelManager.openDuelLobby(player);
            return true;
        }
        if ("list".equals(sub)) {
            // Page defaults to 1. Zero or negative numbers clamp to 1, so "list -3" shows page 1,
            // while non-numeric text such as "list abc" shows the usage message instead.
            int page = 1;
            if (args.length >= 2) {
                try {
                    page = Math.max(1, Integer.parseInt(args[1]));
                } catch (NumberFormatException exception) {
                    messages.send(player, "usage-duels");
                    return true;
                }
            }
            sendActiveDuelList(player, page);
            return true;
        }
        if ("top".equals(sub) || "leaderboard".equals(sub)) {
            // The feature flag is checked before any argument parsing, so a disabled leaderboard
            // replies the same way whatever follows.
            if (!plugin.isLeaderboardCommandEnabled()) {
                messages.send(player, "duels-leaderboard-disabled");
                return true;
            }
            // The metric is positional in args[1] and the page in args[2], so a page cannot be
            // given without also naming a metric. With no arguments the result is wins, page 1.
            LeaderboardMetric metric = LeaderboardMetric.WINS;
            int page = 1;
            if (args.length >= 2) {
                metric = parseMetric(args[1]);
                if (metric == null) {
                    messages.send(player, "usage-duels-top");
                    return true;
                }
            }
            if (args.length >= 3) {
                try {
                    page = Math.max(1, Integer.parseInt(args[2]));
                } catch (NumberFormatException exception) {
                    messages.send(player, "usage-duels-top");
                    return true;
                }
            }
            sendLeaderboard(player, metric, page);
            return true;
        }
        if ("stats".equals(sub)) {
            // Without a name the sender sees their own stats. A named target must be online,
            // because it is resolved through getPlayerExact even though stats are keyed by UUID.
            Player target = player;
            if (args.length >= 2) {
                Player matched = Bukkit.getPlayerExact(args[1]);
                if (matched == null) {
                    messages.send(player, "player-not-found");
                    return true;
                }
                target = matched;
            }
            sendStats(player, target);
            return true;
        }
        if ("history".equals(sub)) {
            // History needs a permission beyond the base node, and unlike stats it requires an
            // explicit, online target name.
            if (!player.hasPermission("cduels.command.duels.history")) {
                messages.send(player, "no-permission");
                return true;
            }
            if (args.length < 2) {
                messages.send(player, "usage-duels-history");
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                messages.send(player, "player-not-found");
                return true;
            }
            int page = 1;
            if (args.length >= 3) {
                try {
                    page = Math.max(1, Integer.parseInt(args[2]));
                } catch (NumberFormatException exception) {
                    messages.send(player, "usage-duels-history");
                    return true;
                }
            }
            sendHistory(player, target, page);
            return true;
        }
        if ("cancel".equals(sub)) {
            if (args.length < 2) {
                messages.send(player, "usage-duels-cancel");
                return true;
            }
            // The raw name string is passed through, and matching it to an outgoing request is
            // left to DuelManager.
            duelManager.cancelOutgoingRequest(player, args[1]);
            return true;
        }
        if ("accept".equals(sub)) {
            if (!player.hasPermission("cduels.command.duelaccept")) {
                messages.send(player, "no-permission");
                return true;
            }
            // Takes no arguments; DuelManager decides which pending request is accepted or denied.
            duelManager.acceptRequest(player);
            return true;
        }
        if ("deny".equals(sub)) {
            if (!player.hasPermission("cduels.command.dueldeny")) {
                messages.send(player, "no-permission");
                return true;
            }
            duelManager.denyRequest(player);
            return true;
        }
        if ("spectate".equals(sub)) {
            if (!player.hasPermission("cduels.command.duel.spectate")) {
                messages.send(player, "no-permission");
                return true;
            }
            if (args.length < 2) {
                messages.send(player, "usage-duel-spectate");
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[1]);
            // A player that cannot be resolved or is not online gets the spectate-specific message
            // rather than the generic player-not-found.
            if (target == null || !target.isOnline()) {
                messages.send(player, "spectate-no-match");
                return true;
            }
            duelManager.spectate(player, target);
            return true;
        }
        if ("stopspectate".equals(sub)) {
            if (!player.hasPermission("cduels.command.duel.stopspectate")) {
                messages.send(player, "no-permission");
                return true;
            }
            duelManager.stopSpectating(player);
            return true;
        }
        if ("leave".equals(sub)) {
            if (!player.hasPermission("cduels.command.duel.leave")) {
                messages.send(player, "no-permission");
                return true;
            }
            duelManager.leaveDuel(player);
            return true;
        }
        if ("viewkit".equals(sub)) {
            if (!player.hasPermission("cduels.command.duel.viewkit")) {
                messages.send(player, "no-permission");
                return true;
            }
            duelManager.openRequestedKit(player);
            return true;
        }
        if ("queue".equals(sub)) {
            // Only a second argument of "leave", in any case, leaves the queue. Any other second
            // word, or none, joins it.
            if (args.length >= 2 && "leave".equalsIgnoreCase(args[1])) {
                duelManager.leaveQueue(player);
                return true;
            }
            duelManager.joinQueue(player);
            return true;
        }
        if ("rematch".equals(sub)) {
            duelManager.requestRematch(player);
            return true;
        }
        if ("toggle".equals(sub)) {
            duelManager.toggleDuelRequests(player);
            return true;
        }
        if ("ignore".equals(sub)) {
            if (args.length < 2) {
                messages.send(player, "usage-duels-ignore");
                return true;
            }
            duelManager.ignorePlayer(player, args[1]);
            return true;
        }

        // Reached only when no known subcommand matched.
        messages.send(player, "usage-duels");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // The fixed list is copied into an ArrayList because List.of is immutable, and the
            // conditional adds below would otherwise throw.
            ArrayList<String> suggestions = new ArrayList<>(List.of("help", "list", "lobby", "stats", "cancel", "accept", "deny",
                    "spectate", "stopspectate", "leave", "viewkit", "queue", "rematch", "toggle", "ignore"));
            if (plugin.isLeaderboardCommandEnabled()) {
                suggestions.add("top");
                suggestions.add("leaderboard");
            }
            if (sender.hasPermission("cduels.command.duels.history")) {
                suggestions.add("history");
            }
            String input = args[0].toLowerCase();
            // Prefix filter: typing "st" offers "stats" and "stopspectate", and an empty argument
            // offers everything.
            return suggestions.stream().filter(value -> value.toLowerCase().startsWith(input)).collect(Collectors.toList());
        }
        if (args.length == 2 && "spectate".equalsIgnoreCase(args[0])) {
            String input = args[1].toLowerCase();
            // Offers every online player name, the sender's included, filtered by a
            // case-insensitive prefix.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(value -> value.toLowerCase().startsWith(input))
                    .toList();
        }
        if (args.length == 2 && "list".equalsIgnoreCase(args[0])) {
            String input = args[1].toLowerCase();
            // Page hints are a fixed 1–3 and do not reflect how many pages actually exist.
            return List.of("1", "2", "3").stream().filter(value -> value.startsWith(input)).toList();
        }
        if (args.length == 2 && ("top".equalsIgnoreCase(args[0]) || "leaderboard".equalsIgnoreCase(args[0]))) {
            String input = args[1].toLowerCase();
            return List.of("wins", "winrate", "damage", "elo").stream().filter(value -> value.startsWith(input)).toList();
        }
        // Stats, history and cancel all take a player name in args[1], so they share the
        // online-name completion.
        if (args.length == 2
                && ("stats".equalsIgnoreCase(args[0]) || "history".equalsIgnoreCase(args[0]) || "cancel".equalsIgnoreCase(args[0]))) {
            String input = args[1].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(value -> value.toLowerCase().startsWith(input))
                    .toList();
        }
        // Third position for top/leaderboard is the page, after the metric.
        if (args.length == 3 && ("top".equalsIgnoreCase(args[0]) || "leaderboard".equalsIgnoreCase(args[0]))) {
            String input = args[2].toLowerCase();
            return List.of("1", "2", "3").stream().filter(value -> value.startsWith(input)).toList();
        }
        if (args.length == 3 && "history".equalsIgnoreCase(args[0])) {
            String input = args[2].toLowerCase();
            return List.of("1", "2", "3").stream().filter(value -> value.startsWith(input)).toList();
        }
        // An empty list rather than null stops Bukkit from falling back to its default
        // online-player-name completion.
        return Collections.emptyList();
    }

    private void sendStats(Player viewer, Player target) {
        // Stats are looked up by the target's UUID. The viewer only decides who receives the
        // messages.
        PlayerDuelStats stats = plugin.stats().stats(target.getUniqueId());
        messages.send(viewer, "duels-stats-header", "%player%", target.getName());
        messages.send(viewer, "duels-stats-battles", "%value%", String.valueOf(stats.getBattlesPlayed()));
        messages.send(viewer, "duels-stats-wins", "%value%", String.valueOf(stats.getWins()));
        messages.send(viewer, "duels-stats-losses", "%value%", String.valueOf(stats.getLosses()));
        messages.send(viewer, "duels-stats-winrate", "%value%", stats.winRatePercentText());
        messages.send(viewer, "duels-stats-damage-dealt", "%value%", plugin.stats().formatDouble(stats.getDamageDealt()));
        messages.send(viewer, "duels-stats-damage-taken", "%value%", plugin.stats().formatDouble(stats.getDamageTaken()));
        // The ELO line is shown unless config explicitly sets duel.elo.enabled to false; a missing
        // key counts as enabled.
        if (plugin.getConfig().getBoolean("duel.elo.enabled", true)) {
            messages.send(viewer, "duels-stats-elo", "%value%", String.valueOf(stats.getEloRating()));
        }
    }

    private void sendHistory(Player viewer, Player target, int requestedPage) {
        // An empty history ends with a single message, so the paging maths below always works on
        // at least one entry.
        List<DuelHistoryEntry> history = plugin.stats().historyFor(target.getUniqueId());
        if (history.isEmpty()) {
            messages.send(viewer, "duels-history-empty", "%player%", target.getName());
            return;
        }
        // Page size comes from the same admin.list-page-size key as the active-duel list. Clamping
        // it to at least 1 keeps the division and slice well defined when config holds zero or a
        // negative value.
        int pageSize = Math.max(1, plugin.getConfig().getInt("admin.list-page-size", 8));
        // Example: 20 entries with page size 8 give ceil(2.5) = 3 pages. A request for page 5
        // clamps to 3, so start = 16 and end = min(24, 20) = 20, and the entries shown are
        // numbered 17–20.
        int totalPages = Math.max(1, (int) Math.ceil((double) history.size() / pageSize));
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        int start = (page - 1) * pageSize;
        int end = Math.min(start + pageSize, history.size());
        // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
        // being shared. Times are rendered in the server's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        messages.send(viewer, "duels-history-header",
                "%player%", target.getName(),
                "%page%", String.valueOf(page),
                "%pages%", String.valueOf(totalPages),
                "%count%", String.valueOf(history.size()));
        for (int index = start; index < end; index++) {
            DuelHistoryEntry entry = history.get(index);
            // Each entry is read from the target's side. If the target is not the recorded winner,
            // the entry counts as a loss and the winner becomes the opponent.
            boolean targetWon = target.getUniqueId().equals(entry.winnerId());
            UUID opponentId = targetWon ? entry.loserId() : entry.winnerId();
            OfflinePlayer offlineOpponent = Bukkit.getOfflinePlayer(opponentId);
            // getOfflinePlayer returns a null name for players the server has never seen, so the
            // first eight UUID characters are shown instead.
            String opponent = offlineOpponent.getName() == null ? shortId(opponentId) : offlineOpponent.getName();
            String result = targetWon ? "WIN" : "LOSS";
            // The damage figure is the target's own dealt damage, taken from whichever side of the
            // entry the target was on.
            String damage = plugin.stats().formatDouble(targetWon ? entry.winnerDamageDealt() : entry.loserDamageDealt());
            // The index is the 1-based position in the whole history, so numbering carries on
            // across pages rather than restarting at 1.
            messages.send(viewer, "duels-history-entry",
                    "%index%", String.valueOf(index + 1),
                    "%result%", result,
                    "%opponent%", opponent,
                    "%kit%", entry.kit(),
                    "%arena%", entry.arena(),
                    "%reason%", entry.reason(),
                    "%date%", formatter.format(new Date(entry.timestamp())),
                    "%damage%", damage);
        }
    }

    private void sendActiveDuelList(Player player, int requestedPage) {
        List<DuelSession> sessions = duelManager.getActiveSessions();
        if (sessions.isEmpty()) {
            messages.send(player, "duels-list-empty");
            return;
        }

        // Same clamp-and-slice paging as sendHistory, applied to the live session list from
        // DuelManager.
        int pageSize = Math.max(1, plugin.getConfig().getInt("admin.list-page-size", 8));
        int totalPages = Math.max(1, (int) Math.ceil((double) sessions.size() / pageSize));
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        int start = (page - 1) * pageSize;
        int end = Math.min(start + pageSize, sessions.size());

        messages.send(player, "duels-list-header",
                "%page%", String.valueOf(page),
                "%pages%", String.valueOf(totalPages),
                "%count%", String.valueOf(sessions.size()));

        for (int index = start; index < end; index++) {
            DuelSession session = sessions.get(index);
            // Participants are joined into one comma-separated string. Each UUID goes through
            // resolveName, so test players and offline participants display differently.
            String players = session.getPlayers().stream()
                    .map(this::resolveName)
                    .collect(Collectors.joining(", "));
            messages.send(player, "duels-list-entry",
                    "%index%", String.valueOf(index + 1),
                    "%players%", players,
                    "%arena%", session.getArena() == null ? "unknown" : session.getArena().getName(),
                    "%kit%", session.getKitName() == null ? "unknown" : session.getKitName());
        }
        messages.send(player, "duels-list-footer", "%page%", String.valueOf(page), "%pages%", String.valueOf(totalPages));
    }

    private void sendLeaderboard(Player player, LeaderboardMetric metric, int requestedPage) {
        // The leaderboard uses its own page-size key with a default of 10, separate from the admin
        // list size.
        int pageSize = Math.max(1, plugin.getConfig().getInt("duel.leaderboard-page-size", 10));
        // Only enough rows to reach the requested page are fetched. With page size 10 and page 3
        // the sample is 30, so totalPages can never exceed the requested page.
        int sampleSize = Math.max(pageSize * Math.max(1, requestedPage), pageSize);
        List<PlayerDuelStats> full = switch (metric) {
            case WINS -> plugin.stats().topByWins(sampleSize);
            case WINRATE -> plugin.stats().topByWinRate(sampleSize);
            case DAMAGE -> plugin.stats().topByDamage(sampleSize);
            case ELO -> plugin.stats().topByElo(sampleSize);
        };
        if (full.isEmpty()) {
            messages.send(player, "duels-top-empty");
            return;
        }
        // Example: a request for page 3 that returns only 12 rows gives ceil(1.2) = 2 pages. The
        // page clamps to 2 and shows ranks 11–12.
        int totalPages = Math.max(1, (int) Math.ceil((double) full.size() / pageSize));
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        int start = (page - 1) * pageSize;
        int end = Math.min(start + pageSize, full.size());
        messages.send(player, "duels-top-header",
                "%metric%", metricLabel(metric),
                "%page%", String.valueOf(page),
                "%pages%", String.valueOf(totalPages));
        for (int index = start; index < end; index++) {
            PlayerDuelStats entry = full.get(index);
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(entry.getPlayerId());
            // Same fallback as in history: a player name the server has never seen becomes a short
            // UUID prefix.
            String name = offlinePlayer.getName() == null ? shortId(entry.getPlayerId()) : offlinePlayer.getName();
            messages.send(player, "duels-top-entry",
                    "%rank%", String.valueOf(index + 1),
                    "%player%", name,
                    "%value%", metricValue(metric, entry));
        }
    }

    /**
     * Turns a duel participant into a display name for the active-duel list.
     */
    private String resolveName(UUID playerId) {
        DuelSession session = duelManager.getSession(playerId);
        // A participant the session flags as a testing player is labelled "TESTING" instead of by
        // name.
        if (session != null && session.isTestingPlayer(playerId)) {
            return "TESTING";
        }
        // Only online players are resolved to names here. Unlike the leaderboard and history, this
        // path skips the offline-player lookup, so an offline participant shows as a UUID prefix.
        Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            return online.getName();
        }
        return shortId(playerId);
    }

    private void sendTextHelp(Player player) {
        // Uses the first listed author from the plugin description, or "unknown" when none are
        // listed.
        String author = plugin.getDescription().getAuthors().isEmpty()
                ? "unknown"
                : plugin.getDescription().getAuthors().get(0);
        String version = plugin.getDescription().getVersion();
        String update;
        // The checks run in this order so a check that is still pending reports "Checking" rather
        // than "Up to date" before any result exists.
        if (!plugin.isUpdateCheckEnabled()) {
            update = "Update check disabled";
        } else if (!plugin.isUpdateCheckCompleted()) {
            update = "Checking for updates...";
        } else if (plugin.isUpdateAvailable()) {
            update = "New version: " + plugin.latestVersion();
        } else {
            update = "Up to date";
        }
        messages.send(player, "duels-help-header");
        messages.send(player, "duels-help-author", "%author%", author);
        messages.send(player, "duels-help-version", "%version%", version);
        messages.send(player, "duels-help-update", "%update%", update);

        messages.send(player, "duels-help-command-duels");
        messages.send(player, "duels-help-command-duels-help");
        messages.send(player, "duels-help-command-duels-list");
        messages.send(player, "duels-help-command-duels-lobby");
        // These conditional help lines use the same conditions as the tab completion, so the help
        // never advertises a subcommand that would be hidden or refused.
        if (plugin.isLeaderboardCommandEnabled()) {
            messages.send(player, "duels-help-command-duels-top");
            messages.send(player, "duels-help-command-duels-leaderboard");
        }
        messages.send(player, "duels-help-command-duels-stats");
        if (player.hasPermission("cduels.command.duels.history")) {
            messages.send(player, "duels-help-command-duels-history");
        }
        messages.send(player, "duels-help-command-duels-cancel");
        messages.send(player, "duels-help-command-duels-spectate");
        messages.send(player, "duels-help-command-duels-leave");
        messages.send(player, "duels-help-command-duels-viewkit");
        messages.send(player, "duels-help-command-duels-accept");
        messages.send(player, "duels-help-command-duels-deny");
        messages.send(player, "duels-help-command-duel");
        messages.send(player, "duels-help-command-duelaccept");
        messages.send(player, "duels-help-command-dueldeny");
        messages.send(player, "duels-help-command-dueladmin");
        messages.send(player, "duels-help-command-duelsadmin");
        messages.send(player, "duels-help-aliases");
    }

    private String shortId(UUID uuid) {
        // Yields the first UUID group, so names missing from the server's records still get a
        // compact, stable label.
        String value = uuid.toString();
        return value.length() > 8 ? value.substring(0, 8) : value;
    }

    /**
     * Maps user input, in any case, to a metric, accepting short aliases such as "wr", "dmg" and
     * "mmr".
     */
    private LeaderboardMetric parseMetric(String input) {
        if (input == null) {
            return null;
        }
        return switch (input.toLowerCase()) {
            case "wins", "win" -> LeaderboardMetric.WINS;
            case "winrate", "wr", "win_rate" -> LeaderboardMetric.WINRATE;
            case "damage", "dmg" -> LeaderboardMetric.DAMAGE;
            case "elo", "rating", "mmr" -> LeaderboardMetric.ELO;
            // Unknown text returns null rather than a default, and onCommand answers null with the
            // leaderboard usage message.
            default -> null;
        };
    }

    /**
     * Header labels are fixed English strings here, not MessageService keys.
     */
    private String metricLabel(LeaderboardMetric metric) {
        return switch (metric) {
            case WINS -> "Wins";
            case WINRATE -> "Winrate";
            case DAMAGE -> "Damage";
            case ELO -> "ELO";
        };
    }

    /**
     * Produces the per-row value for the chosen metric. Winrate gets a literal "%" after the stats
     * text, and damage uses the stats service's double formatting.
     */
    private String metricValue(LeaderboardMetric metric, PlayerDuelStats stats) {
        return switch (metric) {
            case WINS -> String.valueOf(stats.getWins());
            case WINRATE -> stats.winRatePercentText() + "%";
            case DAMAGE -> plugin.stats().formatDouble(stats.getDamageDealt());
            case ELO -> String.valueOf(stats.getEloRating());
        };
    }
}
