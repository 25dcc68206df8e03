/*
 * Tracks one running duel between two or more players: the fixed player order, who is still in,
 * the kit and arena, each player's saved state snapshot and per-player damage totals. The
 * constructor checks the players and numbers them by position, and that number is their spawn
 * number. removeActivePlayer shrinks the active set until getLastActivePlayer finds a single
 * survivor. The countdown flags only move forward: startCountdown sets the countdown, and
 * finishCountdown clears it and marks combat as started. The arena blocks present at the start are
 * stored so that isOriginalArenaBlock can tell them apart from other blocks.
 */
package capy.cduels.duel;

import capy.cduels.data.Arena;
import capy.cduels.data.ArenaBlockPosition;
import capy.cduels.data.PlayerStateSnapshot;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;

public class DuelSession {
    /**
     * Immutable. This order decides the first and second player and each player's spawn number.
     */
    private final List<UUID> players;
    /**
     * Keeps join order, so other() and getLastActivePlayer go through players in a fixed order.
     */
    private final Set<UUID> activePlayers;
    private final String kitName;
    private final Arena arena;
    private final Set<ArenaBlockPosition> originalArenaBlocks;
    private final Map<UUID, PlayerStateSnapshot> snapshots;
    private final Map<UUID, Integer> spawnNumbers;
    private final boolean testDuel;
    private boolean countdownActive;
    private boolean combatStarted;
    private final Map<UUID, Double> damageDealt = new HashMap<>();
    private final Map<UUID, Double> damageTaken = new HashMap<>();

    public DuelSession(
        UUID firstPlayer,
        UUID secondPlayer,
        String kitName,
        Arena arena,
        PlayerStateSnapshot firstSnapshot,
        PlayerStateSnapshot secondSnapshot,
        Set<ArenaBlockPosition> originalArenaBlocks
    ) {
        // The two-player constructors build the snapshot map from the pair, leaving out any null
        // snapshot rather than storing a null value.
        this(List.of(firstPlayer, secondPlayer), kitName, arena, snapshots(firstPlayer, secondPlayer, firstSnapshot, secondSnapshot), originalArenaBlocks, false);
    }

    public DuelSession(
        UUID firstPlayer,
        UUID secondPlayer,
        String kitName,
        Arena arena,
        PlayerStateSnapshot firstSnapshot,
        PlayerStateSnapshot secondSnapshot,
        Set<ArenaBlockPosition> originalArenaBlocks,
        boolean testDuel
    ) {
        this(List.of(firstPlayer, secondPlayer), kitName, arena, snapshots(firstPlayer, secondPlayer, firstSnapshot, secondSnapshot), originalArenaBlocks, testDuel);
    }

    public DuelSession(
        List<UUID> players,
        String kitName,
        Arena arena,
        Map<UUID, PlayerStateSnapshot> snapshots,
        Set<ArenaBlockPosition> originalArenaBlocks
    ) {
        this(players, kitName, arena, snapshots, originalArenaBlocks, false);
    }

    public DuelSession(
        List<UUID> players,
        String kitName,
        Arena arena,
        Map<UUID, PlayerStateSnapshot> snapshots,
        Set<ArenaBlockPosition> originalArenaBlocks,
        boolean testDuel
    ) {
        // Rejects fewer than two players or any duplicates; for example, [A, B, A] has size 3 but
        // only 2 distinct ids, so it throws.
        if (players.size() < 2 || new LinkedHashSet<>(players).size() != players.size()) {
            throw new IllegalArgumentException("A duel session needs at least two unique players.");
        }
        this.players = List.copyOf(players);
        this.activePlayers = new LinkedHashSet<>(players);
        this.kitName = kitName;
        this.arena = arena;
        // Set.copyOf throws on a null set or null elements, and the copy is not affected by later
        // changes the caller makes.
        this.originalArenaBlocks = Set.copyOf(originalArenaBlocks);
        this.snapshots = new LinkedHashMap<>(snapshots);
        this.spawnNumbers = new LinkedHashMap<>();
        // Spawn numbers are 1-based positions: [A, B, C] gives A=1, B=2 and C=3.
        for (int index = 0; index < players.size(); index++) {
            this.spawnNumbers.put(players.get(index), index + 1);
        }
        this.testDuel = testDuel;
    }

    public UUID getFirstPlayer() {
        return players.get(0);
    }

    public UUID getSecondPlayer() {
        return players.get(1);
    }

    public List<UUID> getPlayers() {
        return players;
    }

    public Set<UUID> getActivePlayers() {
        // Returns a copy, so callers see who was active at the time of the call and cannot change
        // the set.
        return Set.copyOf(activePlayers);
    }

    public int getSpawnNumber(UUID playerId) {
        // An id that is not in the duel falls back to spawn 1.
        return spawnNumbers.getOrDefault(playerId, 1);
    }

    public boolean isFreeForAll() {
        return players.size() > 2;
    }

    public boolean isActivePlayer(UUID playerId) {
        return activePlayers.contains(playerId);
    }

    public boolean removeActivePlayer(UUID playerId) {
        return activePlayers.remove(playerId);
    }

    public UUID getLastActivePlayer() {
        // Returns null both while two or more players remain and when none remain.
        return activePlayers.size() == 1 ? activePlayers.iterator().next() : null;
    }

    public String getKitName() {
        return kitName;
    }

    public Arena getArena() {
        return arena;
    }

    public boolean isTestDuel() {
        return testDuel;
    }

    public boolean isTestingPlayer(UUID playerId) {
        // In a test duel, only the second listed player counts as the testing player.
        return testDuel && players.get(1).equals(playerId);
    }

    public boolean isCountdownActive() {
        return countdownActive;
    }

    public boolean isCombatStarted() {
        return combatStarted;
    }

    public void startCountdown() {
        this.countdownActive = true;
    }

    public void finishCountdown() {
        this.countdownActive = false;
        this.combatStarted = true;
    }

    public boolean isOriginalArenaBlock(Block block) {
        // Matches by block position, using the value built by ArenaBlockPosition.from.
        return originalArenaBlocks.contains(ArenaBlockPosition.from(block));
    }

    public PlayerStateSnapshot getFirstSnapshot() {
        // Can be null when a two-player constructor was given a null snapshot.
        return snapshots.get(getFirstPlayer());
    }

    public PlayerStateSnapshot getSecondSnapshot() {
        return snapshots.get(getSecondPlayer());
    }

    public PlayerStateSnapshot getSnapshot(UUID playerId) {
        return snapshots.get(playerId);
    }

    public boolean contains(UUID playerId) {
        return players.contains(playerId);
    }

    public void recordDamage(UUID attacker, UUID victim, double damage) {
        // Ignores damage of zero or less, self-damage, and hits where either side is no longer
        // active, so the totals count only damage between live players.
        if (attacker == null || victim == null || damage <= 0) {
            return;
        }
        if (!isActivePlayer(attacker) || !isActivePlayer(victim) || attacker.equals(victim)) {
            return;
        }
        // For example, two hits of 3.5 from A on B leave A with 7.0 dealt and B with 7.0 taken.
        damageDealt.put(attacker, damageDealt.getOrDefault(attacker, 0.0) + damage);
        damageTaken.put(victim, damageTaken.getOrDefault(victim, 0.0) + damage);
    }

    public double getDamageDealt(UUID playerId) {
        return playerId == null ? 0.0 : damageDealt.getOrDefault(playerId, 0.0);
    }

    public double getDamageTaken(UUID playerId) {
        return playerId == null ? 0.0 : damageTaken.getOrDefault(playerId, 0.0);
    }

    public UUID other(UUID playerId) {
        // Returns the first active player in join order other than the given one; in a
        // free-for-all this is only one of several opponents. Returns null if no one else is
        // active.
        for (UUID candidate : activePlayers) {
            if (!candidate.equals(playerId)) {
                return candidate;
            }
        }
        return null;
    }

    private static Map<UUID, PlayerStateSnapshot> snapshots(
        UUID firstPlayer,
        UUID secondPlayer,
        PlayerStateSnapshot firstSnapshot,
        PlayerStateSnapshot secondSnapshot
    ) {
        Map<UUID, PlayerStateSnapshot> snapshots = new LinkedHashMap<>();
        if (firstSnapshot != null) {
            snapshots.put(firstPlayer, firstSnapshot);
        }
        if (secondSnapshot != null) {
            snapshots.put(secondPlayer, secondSnapshot);
        }
        return snapshots;
    }
}
