/*
 * Stand-in for a dropped item entity.
 */
package capy.stubs.server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

class ItemImpl extends EntityImpl implements Item {
    private ItemStack stack;

    ItemImpl(Location location, ItemStack stack) {
        super(location);
        this.stack = stack;
    }

    public EntityType getType() {
        return EntityType.ITEM;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public void setItemStack(ItemStack stack) {
        this.stack = stack;
    }
}
