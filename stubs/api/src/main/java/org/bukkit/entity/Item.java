/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.entity;

public interface Item extends Entity {
}
