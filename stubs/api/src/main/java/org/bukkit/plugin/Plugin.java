/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
