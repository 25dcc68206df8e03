/*
 * Stand-in base for non-player entities on the host server (fireworks, arrows).
 */
package capy.stubs.server;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;

abstract class EntityImpl implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int entityId = nextId();
    private final UUID id = UUID.randomUUID();
    Location location;
    boolean removed;

    EntityImpl(Location location) {
        this.location = location.clone();
    }

    static int nextId() {
        return IDS.incrementAndGet();
    }

    public int getEntityId() {
        return entityId;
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

    public boolean teleport(Entity target) {
        return teleport(target.getLocation());
    }

    public void remove() {
        removed = true;
        if (location.getWorld() instanceof WorldImpl world) {
            world.entities.remove(this);
        }
    }

    public boolean isValid() {
        return !removed;
    }

    public boolean isDead() {
        return removed;
    }

    public String getName() {
        return String.valueOf(getType());
    }

    public Server getServer() {
        return org.bukkit.Bukkit.getServer();
    }

    public void sendMessage(String message) {
    }

    public void sendMessage(String... messages) {
    }

    public boolean hasPermission(String node) {
        return false;
    }

    public boolean isOp() {
        return false;
    }

    public void setOp(boolean op) {
    }
}
