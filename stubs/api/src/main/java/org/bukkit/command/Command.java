/* Stand-in for the Bukkit server API: only the members this project's code calls. */
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }
}
