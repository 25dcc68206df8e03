/*
 * Stand-in for an offline player record: a name and UUID, online when a player with that UUID is.
 */
package capy.stubs.server;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Online state comes from looking up the UUID on the server at each call.
 */
class OfflinePlayerImpl implements OfflinePlayer {
    private final StandInServer server;
    private final UUID id;
    private final String name;

    OfflinePlayerImpl(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public boolean isOnline() {
        return getPlayer() != null;
    }

    public Player getPlayer() {
        return server.getPlayer(id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OfflinePlayer p && id.equals(p.getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
