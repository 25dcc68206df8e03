/* Stand-in for the Bukkit server API: only the members this project's code calls. */
/* The stand-in's own base for cancellable events (Bukkit repeats this field in each event). */
package org.bukkit.event;

public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    protected CancellableEvent(boolean async) {
        super(async);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
