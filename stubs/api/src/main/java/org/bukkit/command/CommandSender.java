/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
