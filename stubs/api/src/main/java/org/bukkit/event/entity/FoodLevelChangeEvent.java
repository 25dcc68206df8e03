/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.HandlerList;

public class FoodLevelChangeEvent extends CancellableEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
    private final HumanEntity entity;
    private int level;

    public FoodLevelChangeEvent(HumanEntity what, int level) {
        super(false);
        this.entity = what;
        this.level = level;
    }

    public HumanEntity getEntity() {
        return entity;
    }

    /**
     * Only the constructor's level, since this stub has no setFoodLevel as Bukkit does.
     */
    public int getFoodLevel() {
        return level;
    }
}
