/*
 * Stand-in base for non-player entities on the host server (fireworks, arrows).
 */
package capy.stubs.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * getName gives the type's enum constant name, where Bukkit gives the entity's display name.
 */
abstract class EntityImpl implements Entity {
    private final UUID id = UUID.randomUUID();
    Location location;

    EntityImpl(Location location) {
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return id;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }

    public String getName() {
        return String.valueOf(getType());
    }

    public void sendMessage(String message) {
    }

    public boolean hasPermission(String node) {
        return false;
    }
}
