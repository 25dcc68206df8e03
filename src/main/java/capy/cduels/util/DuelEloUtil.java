/*
 * Computes Elo rating changes for one decided duel, returning both new ratings and their deltas.
 */
package capy.cduels.util;

public final class DuelEloUtil {
    public static final int DEFAULT_ELO = 1000;

    private DuelEloUtil() {
    }

    public static EloResult calculate(int winnerElo, int loserElo, int kFactor) {
        int safeWinner = Math.max(0, winnerElo);
        int safeLoser = Math.max(0, loserElo);
        // Negative ratings are clamped to 0 and K to at least 1. The updated ratings are not
        // clamped, so a loser at 0 against a winner at 0 with K 32 ends at -16.
        int safeK = Math.max(1, kFactor);
        double expectedWinner = expectedScore(safeWinner, safeLoser);
        double expectedLoser = expectedScore(safeLoser, safeWinner);
        // Equal ratings give an expected score of 0.5 each, so with K 32 the winner gains 16 and
        // the loser drops 16.
        int winnerDelta = (int) Math.round(safeK * (1.0 - expectedWinner));
        int loserDelta = (int) Math.round(safeK * (0.0 - expectedLoser));
        return new EloResult(safeWinner + winnerDelta, safeLoser + loserDelta, winnerDelta, loserDelta);
    }

    private static double expectedScore(int rating, int opponentRating) {
        return 1.0 / (1.0 + Math.pow(10.0, (opponentRating - rating) / 400.0));
    }

    public record EloResult(int winnerRating, int loserRating, int winnerDelta, int loserDelta) {
    }
}
