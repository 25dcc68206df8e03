/*
 * Handles the admin duel command. It requires a player holding either admin permission, then
 * dispatches on the first argument, case-insensitively, to arena, kit, reload, settings and
 * testing actions on ArenaManager, KitManager and DuelManager, replying through MessageService
 * keys. Every path returns true, so Bukkit never prints the plugin.yml usage text; malformed input
 * is answered with usage-dueladmin or a more specific key instead. Tab completion follows the same
 * argument layout, suggesting subcommands, arena or kit names from the managers, and spawn or
 * corner numbers derived from config.
 */
package capy.cduels.command;

import capy.cduels.CDuels;
import capy.cduels.data.Arena;
import capy.cduels.data.ArenaManager;
import capy.cduels.data.KitManager;
import capy.cduels.data.MessageService;
import capy.cduels.duel.DuelManager;

import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public class DuelAdminCommand implements TabExecutor {
    private final CDuels plugin;
    private final ArenaManager arenaManager;
    private final KitManager kitManager;
    private final DuelManager duelManager;
    private final MessageService messages;

    public DuelAdminCommand(CDuels plugin, ArenaManager arenaManager, KitManager kitManager, DuelManager duelManager, MessageService messages) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.kitManager = kitManager;
        this.duelManager = duelManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console senders are refused because subcommands use the sender's world, location or
        // inventory menus.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }

        // Either permission grants access. Reload additionally checks cduels.admin.reload below.
        if (!player.hasPermission("cduels.admin") && !player.hasPermission("cduels.command.dueladmin")) {
            messages.send(player, "no-permission");
            return true;
        }

        if (args.length == 0) {
            messages.send(player, "usage-dueladmin");
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "create" -> {
                if (args.length < 2) {
                    messages.send(player, "usage-dueladmin");
                    return true;
                }
                // The arena is created in the world the player is standing in. The name is passed
                // exactly as typed.
                arenaManager.createArena(args[1], player.getWorld());
                messages.send(player, "arena-created", "%arena%", args[1]);
            }
            case "list" -> {
                messages.send(player, "arena-list-header");
                if (arenaManager.getArenas().isEmpty()) {
                    messages.send(player, "no-arenas");
                    return true;
                }
                for (Arena arena : arenaManager.getArenas()) {
                    // Disabled takes precedence over readiness, so a disabled arena that is fully
                    // set up still lists as "disabled for maintenance".
                    String status = arena.isDisabled()
                            ? "disabled for maintenance"
                            : arena.isReady() ? "ready" : "incomplete";
                    player.sendMessage(" - " + arena.getName() + " [" + status + "]");
                }
            }
            case "disable", "enable" -> {
                if (args.length < 2) {
                    messages.send(player, "usage-dueladmin");
                    return true;
                }
                // One branch serves both subcommands, and the typed subcommand picks the flag. The
                // confirmation echoes the name as typed rather than the stored arena name.
                boolean disabled = "disable".equalsIgnoreCase(args[0]);
                if (!arenaManager.setDisabled(args[1], disabled)) {
                    messages.send(player, "arena-not-found");
                    return true;
                }
                messages.send(player, disabled ? "arena-disabled" : "arena-enabled", "%arena%", args[1]);
            }
            case "edit" -> {
                // Edit needs at least an arena name and a mode, and each mode then checks its own
                // fourth argument.
                if (args.length < 3) {
                    messages.send(player, "usage-dueladmin");
                    return true;
                }
                Arena arena = arenaManager.getArena(args[1]);
                if (arena == null) {
                    messages.send(player, "arena-not-found");
                    return true;
                }
                if ("playerspawn".equalsIgnoreCase(args[2])) {
                    if (args.length < 4) {
                        messages.send(player, "usage-dueladmin");
                        return true;
                    }

                    int spawnNumber;
                    try {
                        spawnNumber = Integer.parseInt(args[3]);
                    } catch (NumberFormatException exception) {
                        messages.send(player, "usage-dueladmin");
                        return true;
                    }

                    // Valid spawn numbers run from 1 to duel.max-players (default 16). With the
                    // default, "17" or "0" falls back to the usage message.
                    if (spawnNumber < 1 || spawnNumber > plugin.getConfig().getInt("duel.max-players", 16)) {
                        messages.send(player, "usage-dueladmin");
                        return true;
                    }

                    // A false result is reported with spawnNumber - 1 in %spawn%, so a rejected
                    // spawn 4 names spawn 3.
                    if (!arenaManager.updateSpawn(arena.getName(), spawnNumber, player.getLocation())) {
                        messages.send(player, "arena-spawn-order", "%spawn%", String.valueOf(spawnNumber - 1));
                        return true;
                    }

                    messages.send(player, "arena-updated", "%arena%", arena.getName(), "%spawn%", String.valueOf(spawnNumber));
                    return true;
                }
                if ("corner".equalsIgnoreCase(args[2])) {
                    // Only the literal strings "1" or "2" pass this check, so the parseInt below
                    // cannot throw.
                    if (args.length < 4 || (!"1".equals(args[3]) && !"2".equals(args[3]))) {
                        messages.send(player, "usage-dueladmin");
                        return true;
                    }

                    int cornerNumber = Integer.parseInt(args[3]);
                    // A false result is reported as a world mismatch for the region corner.
                    if (!arenaManager.updateRegionCorner(arena.getName(), cornerNumber, player.getLocation())) {
                        messages.send(player, "arena-region-corner-world-mismatch", "%arena%", arena.getName());
                        return true;
                    }

                    messages.send(
                            player,
                            "arena-region-corner-updated",
                            "%arena%",
                            arena.getName(),
                            "%corner%",
                            String.valueOf(cornerNumber)
                    );
                    return true;
                }

                messages.send(player, "usage-dueladmin");
                return true;
            }
            case "remove" -> {
                if (args.length < 2) {
                    messages.send(player, "usage-dueladmin");
                    return true;
                }
                if (arenaManager.removeArena(args[1])) {
                    messages.send(player, "arena-removed", "%arena%", args[1]);
                } else {
                    messages.send(player, "arena-not-found");
                }
            }
            case "kitcreate" -> {
                if (args.length < 2) {
                    messages.send(player, "usage-dueladmin");
                    return true;
                }
                // Nothing is sent from here when the editor does not open, unlike kitedit, which
                // reports kit-not-found.
                if (kitManager.openCreateEditor(player, args[1])) {
                    messages.send(player, "kit-editor-layout-hint");
                }
            }
            case "kitedit" -> {
                if (args.length < 2) {
                    messages.send(player, "usage-dueladmin");
                    return true;
                }
                if (!kitManager.openEditEditor(player, args[1])) {
                    messages.send(player, "kit-not-found");
                } else {
                    messages.send(player, "kit-editor-layout-hint");
                }
            }
            case "kitremove" -> {
                if (args.length < 2) {
                    messages.send(player, "usage-dueladmin");
                    return true;
                }
                if (kitManager.removeKit(args[1])) {
                    messages.send(player, "kit-removed", "%kit%", args[1]);
                } else {
                    messages.send(player, "kit-not-found");
                }
            }
            case "reload" -> {
                if (!player.hasPermission("cduels.admin.reload")) {
                    messages.send(player, "no-permission");
                    return true;
                }
                // Duel data is reloaded first, then stats are reloaded from storage. Values read
                // only at startup, such as the leaderboard flag, stay as they were, hence the
                // restart note.
                duelManager.reloadAll();
                plugin.stats().load();
                messages.send(player, "reloaded");
                messages.send(player, "restart-required-settings-note");
            }
            // Takes no extra arguments, and anything after "settings" is ignored.
            case "settings" -> duelManager.openSettingsMenu(player);
            case "forceend" -> {
                if (args.length < 2) {
                    messages.send(player, "usage-dueladmin-forceend");
                    return true;
                }
                duelManager.forceEndDuel(player, args[1]);
            }
            case "testhooks" -> {
                // Omitted arguments default to the "end" phase and an empty arena name, so a bare
                // testhooks call passes ("end", "").
                String phase = args.length >= 2 ? args[1] : "end";
                String arenaName = args.length >= 3 ? args[2] : "";
                duelManager.testCommandHooks(player, phase, arenaName);
            }
            case "testduel" -> {
                // Any extra argument after testduel is rejected with the usage message.
                if (args.length != 1) {
                    messages.send(player, "usage-dueladmin");
                    return true;
                }
                duelManager.openTestDuelSelection(player);
            }
            default -> messages.send(player, "unknown-command");
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Subcommands are filtered by lowercase prefix, so "k" suggests kitcreate, kitedit and
            // kitremove.
            String input = args[0].toLowerCase();
            return List.of("create", "list", "edit", "remove", "disable", "enable", "kitcreate", "kitedit", "kitremove", "reload", "settings", "forceend", "testhooks", "testduel").stream()
                    .filter(value -> value.startsWith(input))
                    .toList();
        }
        if (args.length == 2 && ("edit".equalsIgnoreCase(args[0]) || "remove".equalsIgnoreCase(args[0]) || "disable".equalsIgnoreCase(args[0]) || "enable".equalsIgnoreCase(args[0]))) {
            String input = args[1].toLowerCase();
            // Arena names are matched case-insensitively by prefix, but are suggested in their
            // stored case.
            return arenaManager.getArenaNames().stream().filter(value -> value.toLowerCase().startsWith(input)).toList();
        }
        if (args.length == 2 && ("kitedit".equalsIgnoreCase(args[0]) || "kitremove".equalsIgnoreCase(args[0]))) {
            String input = args[1].toLowerCase();
            return kitManager.getKitNames().stream().filter(value -> value.toLowerCase().startsWith(input)).toList();
        }
        if (args.length == 3 && "edit".equalsIgnoreCase(args[0])) {
            // Both modes are always offered, without filtering by what has been typed.
            return List.of("playerspawn", "corner");
        }
        if (args.length == 4 && "edit".equalsIgnoreCase(args[0]) && ("playerspawn".equalsIgnoreCase(args[2]) || "corner".equalsIgnoreCase(args[2]))) {
            if ("playerspawn".equalsIgnoreCase(args[2])) {
                // The upper bound is at least 2 even if config is lower, so the default of 16
                // suggests "1" through "16". The command itself uses the raw config value.
                int maxPlayers = Math.max(2, plugin.getConfig().getInt("duel.max-players", 16));
                return IntStream.rangeClosed(1, maxPlayers)
                        .mapToObj(String::valueOf)
                        .toList();
            }
            return List.of("1", "2");
        }
        // An empty list rather than null, so Bukkit adds no player-name suggestions.
        return Collections.emptyList();
    }
}
