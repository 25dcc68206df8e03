/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
