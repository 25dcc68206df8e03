/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, DROP_ALL_CURSOR, UNKNOWN
}
