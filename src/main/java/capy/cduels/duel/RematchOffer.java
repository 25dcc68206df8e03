/*
 * Rematch offer for a kit, expired once the clock reaches expiresAtMillis.
 */
package capy.cduels.duel;

import java.util.UUID;

public record RematchOffer(UUID opponentId, String kitName, long expiresAtMillis) {
    public boolean isExpired(long nowMillis) {
        return nowMillis >= expiresAtMillis;
    }
}
