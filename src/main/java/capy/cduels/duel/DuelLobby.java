/*
 * Holds the state of a multi-player duel lobby: a host, the chosen kit and arena, and an ordered
 * map from invited players to their replies. The host is entered as already accepted when the
 * lobby is built. Other players start as pending and can change once, to accepted or denied,
 * through setStatus, or be forced to denied by markOffline. hasPendingInvites and acceptedCount
 * sum up the replies, and an optional expiration task is stored with the lobby.
 */
package capy.cduels.duel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.scheduler.BukkitTask;

public final class DuelLobby {
    public enum Status {
        PENDING,
        ACCEPTED,
        DENIED
    }

    public record Invite(String playerName, Status status) {
    }

    private final UUID id = UUID.randomUUID();
    private final UUID hostId;
    private final String kitName;
    private final String arenaName;
    /**
     * Insertion order is kept, so the host comes first and the other invites follow in the order
     * they were added.
     */
    private final Map<UUID, Invite> invites = new LinkedHashMap<>();
    private BukkitTask expirationTask;

    public DuelLobby(UUID hostId, String hostName, String kitName, String arenaName) {
        this.hostId = hostId;
        this.kitName = kitName;
        this.arenaName = arenaName;
        this.invites.put(hostId, new Invite(hostName, Status.ACCEPTED));
    }

    public UUID getId() {
        return id;
    }

    public UUID getHostId() {
        return hostId;
    }

    public String getKitName() {
        return kitName;
    }

    public String getArenaName() {
        return arenaName;
    }

    public Map<UUID, Invite> getInvites() {
        // Returns a read-only copy, so later changes to the lobby do not show through it.
        return Collections.unmodifiableMap(new LinkedHashMap<>(invites));
    }

    public void addInvite(UUID playerId, String playerName) {
        // Adding an id that is already present replaces its entry and resets it to pending.
        invites.put(playerId, new Invite(playerName, Status.PENDING));
    }

    public Invite getInvite(UUID playerId) {
        return invites.get(playerId);
    }

    public boolean setStatus(UUID playerId, Status status) {
        Invite invite = invites.get(playerId);
        // Only a pending invite can change, so a reply is final; a player who already accepted
        // gets false on a second call.
        if (invite == null || invite.status() != Status.PENDING) {
            return false;
        }
        invites.put(playerId, new Invite(invite.playerName(), status));
        return true;
    }

    public void markOffline(UUID playerId) {
        Invite invite = invites.get(playerId);
        // The host is never marked denied. Unlike setStatus, this also overrides replies that were
        // already accepted.
        if (invite == null || playerId.equals(hostId)) {
            return;
        }
        invites.put(playerId, new Invite(invite.playerName(), Status.DENIED));
    }

    public boolean hasPendingInvites() {
        return invites.values().stream().anyMatch(invite -> invite.status() == Status.PENDING);
    }

    public long acceptedCount() {
        return invites.values().stream().filter(invite -> invite.status() == Status.ACCEPTED).count();
    }

    public BukkitTask getExpirationTask() {
        return expirationTask;
    }

    public void setExpirationTask(BukkitTask expirationTask) {
        this.expirationTask = expirationTask;
    }
}
