/*
 * Reads typed setting values. While DuelManager awaits a value from a player, that player's next
 * chat line is cancelled so nobody else sees it, and the text is handed to DuelManager on the main
 * thread, because chat events arrive on an async thread.
 */
package capy.cduels.listener;

import capy.cduels.CDuels;
import capy.cduels.duel.DuelManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class SettingsChatInputListener implements Listener {
    private final CDuels plugin;
    private final DuelManager duelManager;

    public SettingsChatInputListener(CDuels plugin, DuelManager duelManager) {
        this.plugin = plugin;
        this.duelManager = duelManager;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!duelManager.isAwaitingSettingInput(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        String message = event.getMessage();
        Bukkit.getScheduler().runTask(plugin, () -> duelManager.handleSettingChatInput(player, message));
    }
}
