/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.HandlerList;

public class EntityPickupItemEvent extends CancellableEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    private final LivingEntity entity;
    /**
     * The item and remaining count are kept but no getter returns them, unlike Bukkit's getItem
     * and getRemaining.
     */
    private final Item item;
    private final int remaining;

    public EntityPickupItemEvent(LivingEntity entity, Item item, int remaining) {
        super(false);
        this.entity = entity;
        this.item = item;
        this.remaining = remaining;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
