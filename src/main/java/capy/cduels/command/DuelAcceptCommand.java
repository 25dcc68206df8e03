/*
 * Handles the accept command that the clickable challenge message runs. It accepts the player's pending
 * group invite or one-on-one request through DuelManager, which answers when nothing is pending.
 * The optional player name is not needed to pick the request, since a player holds at most one
 * incoming request; tab completion offers the names of players who challenged the sender.
 * DuelDenyCommand answers the other way through the same steps.
 */
package capy.cduels.command;

import capy.cduels.CDuels;
import capy.cduels.data.MessageService;
import capy.cduels.duel.DuelManager;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public class DuelAcceptCommand implements TabExecutor {
    protected final DuelManager duelManager;
    private final MessageService messages;

    public DuelAcceptCommand(CDuels plugin, DuelManager duelManager, MessageService messages) {
        this.duelManager = duelManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        if (!player.hasPermission(permission())) {
            messages.send(player, "no-permission");
            return true;
        }
        answer(player);
        return true;
    }

    protected String permission() {
        return "cduels.command.duelaccept";
    }

    protected void answer(Player player) {
        duelManager.acceptRequest(player);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1 || !(sender instanceof Player player)) {
            return Collections.emptyList();
        }
        String input = args[0].toLowerCase();
        return duelManager.getRequests().stream()
                .filter(request -> request.getTarget().equals(player.getUniqueId()))
                .map(request -> Bukkit.getPlayer(request.getRequester()))
                .filter(requester -> requester != null)
                .map(Player::getName)
                .filter(value -> value.toLowerCase().startsWith(input))
                .toList();
    }
}
