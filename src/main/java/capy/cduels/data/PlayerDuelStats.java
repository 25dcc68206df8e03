/*
 * Holds one player's duel counters, total damage and rating. Setters, which clamp negative input
 * to zero, set values directly, while addWin and addLoss add one finished duel; the win rate is
 * derived on demand from wins and battles.
 */
package capy.cduels.data;

import capy.cduels.util.DuelEloUtil;

import java.util.Locale;
import java.util.UUID;

/**
 * Tracks aggregate duel performance for one player.
 */
public class PlayerDuelStats {

    private final UUID playerId;
    private long battlesPlayed;
    private long wins;
    private long losses;
    private double damageDealt;
    private double damageTaken;
    /**
     * Starts at 1000 for a new player, and within this class only setEloRating changes it.
     */
    private int eloRating;

    public PlayerDuelStats(UUID playerId) {
        this.playerId = playerId;
        this.eloRating = DuelEloUtil.DEFAULT_ELO;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public long getBattlesPlayed() {
        return battlesPlayed;
    }

    public long getWins() {
        return wins;
    }

    public long getLosses() {
        return losses;
    }

    public double getDamageDealt() {
        return damageDealt;
    }

    public double getDamageTaken() {
        return damageTaken;
    }

    public int getEloRating() {
        return eloRating;
    }

    /**
     * Each setter clamps negative input to 0, so no value set here goes below zero.
     */
    public void setBattlesPlayed(long battlesPlayed) {
        this.battlesPlayed = Math.max(0, battlesPlayed);
    }

    public void setWins(long wins) {
        this.wins = Math.max(0, wins);
    }

    public void setLosses(long losses) {
        this.losses = Math.max(0, losses);
    }

    public void setDamageDealt(double damageDealt) {
        this.damageDealt = Math.max(0.0, damageDealt);
    }

    public void setDamageTaken(double damageTaken) {
        this.damageTaken = Math.max(0.0, damageTaken);
    }

    public void setEloRating(int eloRating) {
        this.eloRating = Math.max(0, eloRating);
    }

    /**
     * Counts one battle and one win and adds damage, where negative amounts add nothing; the
     * rating is left unchanged.
     */
    public void addWin(double dealt, double taken) {
        battlesPlayed++;
        wins++;
        damageDealt += Math.max(0.0, dealt);
        damageTaken += Math.max(0.0, taken);
    }

    public void addLoss(double dealt, double taken) {
        battlesPlayed++;
        losses++;
        damageDealt += Math.max(0.0, dealt);
        damageTaken += Math.max(0.0, taken);
    }

    /**
     * Uses battlesPlayed, not wins plus losses. Example: 3 wins in 4 battles gives 75.0; with no
     * battles it returns 0 instead of dividing by zero.
     */
    public double winRatePercent() {
        if (battlesPlayed <= 0) return 0.0;
        return (wins * 100.0) / battlesPlayed;
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the server locale; 75.0 becomes
     * 75.00.
     */
    public String winRatePercentText() {
        return String.format(Locale.US, "%.2f", winRatePercent());
    }
}
