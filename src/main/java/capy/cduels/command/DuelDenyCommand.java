/*
 * Handles the deny command that the clickable challenge message runs. It denies the player's pending
 * group invite or one-on-one request through DuelManager, with the checks and tab completion of the
 * accept command.
 */
package capy.cduels.command;

import capy.cduels.CDuels;
import capy.cduels.data.MessageService;
import capy.cduels.duel.DuelManager;

import org.bukkit.entity.Player;

public class DuelDenyCommand extends DuelAcceptCommand {
    public DuelDenyCommand(CDuels plugin, DuelManager duelManager, MessageService messages) {
        super(plugin, duelManager, messages);
    }

    @Override
    protected String permission() {
        return "cduels.command.dueldeny";
    }

    @Override
    protected void answer(Player player) {
        duelManager.denyRequest(player);
    }
}
