/*
 * One finished duel as kept in the stats history: when it ended, the winner and loser ids, the kit,
 * arena and end reason, and the damage each side dealt.
 */
package capy.cduels.data;

import java.util.UUID;

public record DuelHistoryEntry(long timestamp, UUID winnerId, UUID loserId, String kit, String arena, String reason,
                               double winnerDamageDealt, double loserDamageDealt) {
}
