/* Stand-in for the Bukkit server API: only the members this project's code calls. */
/* Handlers are held and called by the host stand-in; this only marks an event type. */
package org.bukkit.event;

public class HandlerList {
}
