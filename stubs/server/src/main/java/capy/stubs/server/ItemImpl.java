/*
 * Stand-in for a dropped item entity.
 */
package capy.stubs.server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;

/**
 * Only the entity type is set here.
 */
class ItemImpl extends EntityImpl implements Item {
    ItemImpl(Location location) {
        super(location);
    }

    public EntityType getType() {
        return EntityType.ITEM;
    }
}
