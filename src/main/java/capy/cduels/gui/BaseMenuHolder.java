/*
 * Common inventory holder of the plugin's menus. A menu is created with a fresh holder, and the
 * holder is then handed the inventory made with it, so getInventory returns the menu it marks.
 */
package capy.cduels.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public abstract class BaseMenuHolder implements InventoryHolder {
    private Inventory inventory;

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
