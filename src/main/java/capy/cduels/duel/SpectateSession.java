/*
 * Stores a spectator's return location and previous game mode, together with the id of the duel
 * participant they are watching.
 */
package capy.cduels.duel;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;

public class SpectateSession {
    private final Location returnLocation;
    private final GameMode previousGameMode;
    private final UUID watchedDuelPlayerId;

    public SpectateSession(Location returnLocation, GameMode previousGameMode, UUID watchedDuelPlayerId) {
        this.returnLocation = returnLocation;
        this.previousGameMode = previousGameMode;
        this.watchedDuelPlayerId = watchedDuelPlayerId;
    }

    public Location getReturnLocation() {
        return returnLocation;
    }

    public GameMode getPreviousGameMode() {
        return previousGameMode;
    }

    public UUID getWatchedDuelPlayerId() {
        return watchedDuelPlayerId;
    }

    public boolean watches(UUID duelParticipantId) {
        // A null id never matches, even when the watched id is itself null.
        return duelParticipantId != null && duelParticipantId.equals(watchedDuelPlayerId);
    }
}
