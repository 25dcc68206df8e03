/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    private final Player player;
    /**
     * Stored only, since this stub has no getQuitMessage or setQuitMessage as Bukkit does.
     */
    private String quitMessage;

    public PlayerQuitEvent(Player who, String quitMessage) {
        this.player = who;
        this.quitMessage = quitMessage;
    }

    public Player getPlayer() {
        return player;
    }
}
