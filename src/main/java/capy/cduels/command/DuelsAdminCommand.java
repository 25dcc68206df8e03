/*
 * Handles the settings admin command, a shortcut for the settings subcommand of the admin duel
 * command: a player holding either admin permission gets the settings menu from DuelManager, and
 * any arguments are ignored. It offers no tab completions.
 */
package capy.cduels.command;

import capy.cduels.CDuels;
import capy.cduels.data.MessageService;
import capy.cduels.duel.DuelManager;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public class DuelsAdminCommand implements TabExecutor {
    private final DuelManager duelManager;
    private final MessageService messages;

    public DuelsAdminCommand(CDuels plugin, DuelManager duelManager, MessageService messages) {
        this.duelManager = duelManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        // The same nodes as the admin duel command, which opens this menu through its settings case.
        if (!player.hasPermission("cduels.admin") && !player.hasPermission("cduels.command.dueladmin")) {
            messages.send(player, "no-permission");
            return true;
        }
        duelManager.openSettingsMenu(player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
