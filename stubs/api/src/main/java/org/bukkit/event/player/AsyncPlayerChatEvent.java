/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.event.player;

import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.HandlerList;

public class AsyncPlayerChatEvent extends CancellableEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    private final Player player;
    private final Set<Player> recipients;
    private String message;
    private String format = "<%1$s> %2$s";

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        super(async);
        this.player = who;
        this.message = message;
        this.recipients = players;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Always this default, since this stub has no setFormat, whereas Bukkit lets handlers change
     * it.
     */
    public String getFormat() {
        return format;
    }
}
