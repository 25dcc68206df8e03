/*
 * Handles the challenge command. One name challenges that player one-on-one, several names
 * challenge them all as a group; either way DuelManager opens the kit selection menu, from which
 * the arena menu and the request follow. Only players with the duel permission may use it; a
 * missing name gets the usage text, and offline names or the sender's own name are refused here
 * before any menu opens. Tab completion offers online player names for every position.
 */
package capy.cduels.command;

import capy.cduels.CDuels;
import capy.cduels.data.KitManager;
import capy.cduels.data.MessageService;
import capy.cduels.duel.DuelManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public class DuelCommand implements TabExecutor {
    private final DuelManager duelManager;
    private final MessageService messages;

    public DuelCommand(CDuels plugin, DuelManager duelManager, KitManager kitManager, MessageService messages) {
        this.duelManager = duelManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        if (!player.hasPermission("cduels.command.duel")) {
            messages.send(player, "no-permission");
            return true;
        }
        if (args.length == 0) {
            messages.send(player, "usage-duel");
            return true;
        }
        List<Player> targets = new ArrayList<>();
        for (String name : args) {
            Player target = Bukkit.getPlayerExact(name);
            if (target == null || !target.isOnline()) {
                messages.send(player, "player-not-found");
                return true;
            }
            targets.add(target);
        }
        // A single name is a one-on-one challenge; the group path does its own self, duplicate
        // and availability checks.
        if (targets.size() > 1) {
            duelManager.openGroupKitSelection(player, targets);
            return true;
        }
        Player target = targets.get(0);
        if (target.getUniqueId().equals(player.getUniqueId())) {
            messages.send(player, "self-duel");
            return true;
        }
        duelManager.openKitSelection(player, target);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String input = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(value -> value.toLowerCase().startsWith(input))
                .toList();
    }
}
