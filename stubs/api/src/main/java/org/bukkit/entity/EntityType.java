/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.entity;

public enum EntityType {
    ARROW, ITEM, FIREWORK_ROCKET, PLAYER
}
