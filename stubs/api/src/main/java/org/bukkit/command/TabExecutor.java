/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
