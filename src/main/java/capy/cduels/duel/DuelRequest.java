/*
 * Data holder for a one-to-one duel challenge from a requester to a target, with a kit, an
 * optional arena and the creation time in epoch milliseconds. Only the expiration task can be set
 * after construction.
 */
package capy.cduels.duel;

import java.util.UUID;

import org.bukkit.scheduler.BukkitTask;

public class DuelRequest {
    private final UUID requester;
    private final UUID target;
    private final String targetName;
    private final String kitName;
    private final String arenaName;
    private final long createdAt;
    private BukkitTask expirationTask;

    /**
     * The four-argument form leaves the arena null.
     */
    public DuelRequest(UUID requester, UUID target, String targetName, String kitName) {
        this(requester, target, targetName, kitName, null);
    }

    public DuelRequest(UUID requester, UUID target, String targetName, String kitName, String arenaName) {
        this.requester = requester;
        this.target = target;
        this.targetName = targetName;
        this.kitName = kitName;
        this.arenaName = arenaName;
        // createdAt is read from the system clock, so it records when this object was built.
        this.createdAt = System.currentTimeMillis();
    }

    public UUID getRequester() {
        return requester;
    }

    public UUID getTarget() {
        return target;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getKitName() {
        return kitName;
    }

    public String getArenaName() {
        return arenaName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public BukkitTask getExpirationTask() {
        return expirationTask;
    }

    public void setExpirationTask(BukkitTask expirationTask) {
        this.expirationTask = expirationTask;
    }
}
