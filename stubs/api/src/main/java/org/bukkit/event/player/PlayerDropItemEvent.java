/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.HandlerList;

public class PlayerDropItemEvent extends CancellableEvent {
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
     * Kept but never returned, unlike Bukkit, which exposes it as getItemDrop.
     */
    private final Item drop;

    public PlayerDropItemEvent(Player player, Item drop) {
        super(false);
        this.player = player;
        this.drop = drop;
    }

    public Player getPlayer() {
        return player;
    }
}
