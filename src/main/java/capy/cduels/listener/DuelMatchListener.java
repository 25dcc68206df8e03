/*
 * Enforces duel match rules from Bukkit events. It freezes players in place during a countdown and
 * reacts when a fighting player crosses the arena boundary. Lethal damage and deaths of players in
 * a session are turned into duel-manager calls, and player-caused damage is reported for tracking.
 * Quit and damage reporting are forwarded without a session check; the other handlers do nothing
 * for players without a session. The walk-out response is read from config on each use, and the
 * two warned-value fields keep a repeated bad setting from logging the same warning again and
 * again.
 */
package capy.cduels.listener;

import capy.cduels.CDuels;
import capy.cduels.data.Arena;
import capy.cduels.data.MessageService;
import capy.cduels.duel.DuelManager;
import capy.cduels.duel.DuelSession;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class DuelMatchListener implements Listener {
    /**
     * Response chosen when a player in active combat leaves the arena region; parsed from
     * duel.walk-out-action by walkOutAction().
     */
    private enum WalkOutAction {
        TP_TO_SPAWN,
        END_GAME,
        NOTHING
    }

    private final CDuels plugin;
    private final DuelManager duelManager;
    /**
     * Last invalid walk-out action text that was logged, so the same bad value is warned about
     * once, and again only after it changes to a different invalid value.
     */
    private String warnedInvalidWalkOutAction;
    /**
     * Name of the last arena logged for a missing spawn, so repeated walk-outs in the same arena
     * log once; a different arena replaces it.
     */
    private String warnedMissingSpawnArena;

    public DuelMatchListener(CDuels plugin, DuelManager duelManager, MessageService messages) {
        this.plugin = plugin;
        this.duelManager = duelManager;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Called for every quitting player, whether or not they have a session.
        duelManager.handleQuit(event.getPlayer());
    }

    /**
     * Runs at HIGH and skips moves already cancelled, so the cancel and setTo calls here are
     * applied on top of lower-priority handlers.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        DuelSession session = duelManager.getSession(player.getUniqueId());
        if (session == null) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        // A null destination gives nothing to check against the arena, so the move is left alone.
        if (to == null) {
            return;
        }

        // During the countdown only position changes are undone: the player is put back at the old
        // coordinates but keeps the new yaw and pitch. For example, a step from x=10.0 to x=10.3
        // is reset to x=10.0, while a pure head turn passes unchanged.
        if (session.isCountdownActive()) {
            if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
                Location stopped = from.clone();
                stopped.setYaw(to.getYaw());
                stopped.setPitch(to.getPitch());
                event.setTo(stopped);
            }
            return;
        }

        // Boundary checks apply only once combat has started, and arenas without a region have no
        // boundary to enforce.
        if (!session.isCombatStarted()) {
            return;
        }

        Arena arena = session.getArena();
        if (arena == null || !arena.hasRegion()) {
            return;
        }

        boolean fromInside = arena.contains(from);
        boolean toInside = arena.contains(to);

        if (fromInside && toInside) {
            return;
        }

        if (!fromInside && toInside) {
            return; // re-entry is allowed
        }

        // Leaving the region with prevent-walking-out on (the default) cancels the move, except
        // that a move below the region is not blocked and gets the walk-out action instead.
        if (fromInside) {
            if (plugin.getConfig().getBoolean("duel.prevent-walking-out", true)) {
                if (arena.isBelowRegion(to)) {
                    applyWalkOutAction(player, session, event);
                    return;
                }
                event.setCancelled(true);
            } else {
                // Wait until the move has completed, then apply the configured walk-out action.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // These checks run a tick later, after the move: the player may have logged
                    // out, the session may have ended or been replaced, or the player may be back
                    // inside, and in each case nothing is done.
                    if (!player.isOnline()) {
                        return;
                    }
                    if (duelManager.getSession(player.getUniqueId()) != session) {
                        return;
                    }
                    if (arena.contains(player.getLocation())) {
                        return;
                    }
                    // Null event because the move has already happened, so TP_TO_SPAWN teleports
                    // rather than rewriting the destination.
                    applyWalkOutAction(player, session, null);
                });
            }
            return;
        }

        // Reached only when both from and to are outside the region, so every further move of a
        // player already outside triggers the action again.
        applyWalkOutAction(player, session, event);
    }

    // Runs after DuelProtectionListener, so a hit it cancelled cannot end the match.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        // On by default; a lethal hit is cancelled and handed to the duel manager instead of
        // killing the player.
        if (!plugin.getConfig().getBoolean("behavior.end-match-on-lethal-damage", true)) {
            return;
        }

        DuelSession session = duelManager.getSession(player.getUniqueId());
        if (session == null) {
            return;
        }

        // Lethal when the final damage reaches current health: 6.0 health and 6.0 damage gives 0.0
        // and is cancelled, while 6.0 and 5.5 leaves 0.5 and passes.
        double predictedHealth = player.getHealth() - event.getFinalDamage();
        if (predictedHealth > 0.0D) {
            return;
        }

        event.setCancelled(true);
        duelManager.handleLethalDamage(player);
    }

    @EventHandler
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        // Only hits by a player or a player-shot projectile are recorded, using getFinalDamage,
        // the amount after reductions.
        Player attacker = resolveAttacker(event.getDamager());
        if (attacker == null) {
            return;
        }

        duelManager.recordCombatDamage(attacker.getUniqueId(), victim.getUniqueId(), event.getFinalDamage());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (duelManager.getSession(player.getUniqueId()) == null) {
            return;
        }

        // A death inside a duel keeps the inventory and drops no items or experience before the
        // duel manager handles it.
        event.setKeepInventory(true);
        event.getDrops().clear();
        event.setDroppedExp(0);
        duelManager.handleDeath(player);
    }

    /**
     * event is null when called from the delayed task; the move then cannot be cancelled or
     * redirected, so TP_TO_SPAWN teleports directly.
     */
    private void applyWalkOutAction(Player player, DuelSession session, PlayerMoveEvent event) {
        switch (walkOutAction()) {
            case END_GAME -> {
                if (event != null) {
                    event.setCancelled(true);
                }
                duelManager.endDuel(player.getUniqueId(), "walked-out");
            }
            case TP_TO_SPAWN -> {
                Arena arena = session.getArena();
                // The spawn is looked up by the number the session assigned to this player.
                Location spawn = arena.getPlayerSpawn(session.getSpawnNumber(player.getUniqueId()));
                // Without a usable spawn, the move is only cancelled when there is an event, and
                // one warning per arena is logged.
                if (spawn == null || spawn.getWorld() == null) {
                    if (!arena.getName().equals(warnedMissingSpawnArena)) {
                        plugin.getLogger().warning("Cannot return player '" + player.getName()
                                + "' to their duel spawn: arena '" + arena.getName() + "' has no valid spawn.");
                        warnedMissingSpawnArena = arena.getName();
                    }
                    if (event != null) {
                        event.setCancelled(true);
                    }
                    return;
                }
                if (event == null) {
                    if (!player.teleport(spawn.clone())) {
                        plugin.getLogger().warning("Could not return player '" + player.getName()
                                + "' to their duel spawn in arena '" + arena.getName() + "'.");
                    }
                    return;
                }
                // Rewriting the destination moves the player to spawn as part of this move instead
                // of through a separate teleport.
                event.setTo(spawn.clone());
            }
            case NOTHING -> {
                // No action configured.
            }
        }
    }

    /**
     * Config is read on every call, so a changed setting applies on the next walk-out. Matching
     * ignores case and surrounding spaces: ' End Game ' becomes 'end game' and maps to END_GAME. A
     * null or unknown value falls back to TP_TO_SPAWN.
     */
    private WalkOutAction walkOutAction() {
        String configuredAction = plugin.getConfig().getString("duel.walk-out-action", "TP-to-spawn");
        String action = configuredAction == null ? "" : configuredAction.trim().toLowerCase(Locale.ROOT);
        return switch (action) {
            case "tp-to-spawn", "tp_to_spawn" -> WalkOutAction.TP_TO_SPAWN;
            case "end game", "end-game", "end_game" -> WalkOutAction.END_GAME;
            case "nothing" -> WalkOutAction.NOTHING;
            default -> {
                if (!action.equals(warnedInvalidWalkOutAction)) {
                    plugin.getLogger().warning("Invalid duel.walk-out-action value '" + configuredAction
                            + "'; expected TP-to-spawn, End game, or nothing. Using TP-to-spawn.");
                    warnedInvalidWalkOutAction = action;
                }
                yield WalkOutAction.TP_TO_SPAWN;
            }
        };
    }

    /**
     * Returns the player behind a hit: the direct attacker or the player who shot a projectile;
     * any other damager gives null.
     */
    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile) {
            if (projectile.getShooter() instanceof Player shooterPlayer) {
                return shooterPlayer;
            }
        }
        return null;
    }
}
