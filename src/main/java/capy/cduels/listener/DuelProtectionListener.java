/*
 * Restricts what players in a duel can do, and what others can do to them, by cancelling Bukkit
 * events. Commands, teleports by command, chorus fruit or ender pearl, item drops, item pickups
 * and, optionally, hunger changes are blocked for dueling players, and the bypass permission
 * exempts a player from the command and teleport rules. Damage between a duelist and anyone
 * outside their session is cancelled. Block breaking and placing follow a building mode read from
 * config. Every handler rereads the config on each event, so changed settings take effect without
 * recreating the listener.
 */
package capy.cduels.listener;

import capy.cduels.CDuels;
import capy.cduels.duel.DuelManager;
import capy.cduels.duel.DuelSession;
import capy.cduels.util.CommandAccessUtil;

import java.util.List;
import java.util.Locale;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class DuelProtectionListener implements Listener {
    /**
     * Parsed from protection.block-building: BLOCK_ALL forbids edits by duelists and at any
     * location a session covers, NONE allows everything, and PROTECT_ARENA limits duelists to
     * non-original blocks inside their own arena region.
     */
    private enum BlockBuildingMode {
        BLOCK_ALL,
        NONE,
        PROTECT_ARENA
    }

    private final CDuels plugin;
    private final DuelManager duelManager;
    /**
     * Last invalid building mode that was logged, so a bad value is warned about once until it
     * changes.
     */
    private String warnedInvalidBlockBuildingMode;

    public DuelProtectionListener(CDuels plugin, DuelManager duelManager) {
        this.plugin = plugin;
        this.duelManager = duelManager;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getConfig().getBoolean("protection.block-commands", true)) {
            return;
        }

        Player player = event.getPlayer();
        if (!duelManager.isInDuel(player.getUniqueId())) {
            return;
        }
        if (player.hasPermission("cduels.bypass.protection")) {
            return;
        }

        // The full command message is passed with both lists and the allowlist flag;
        // CommandAccessUtil makes the decision.
        List<String> alwaysAllowed = plugin.getConfig().getStringList("protection.allowed-commands");
        List<String> blocked = plugin.getConfig().getStringList("protection.blocked-commands");
        boolean allowlist = plugin.getConfig().getBoolean("protection.command-allowlist-mode", false);
        String commandLine = event.getMessage();

        if (CommandAccessUtil.isCommandBlocked(commandLine, blocked, alwaysAllowed, allowlist)) {
            // Cancelling the event stops the command from running, and the player gets the
            // blocked-command message.
            event.setCancelled(true);
            plugin.messages().send(player, "duel-command-blocked");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (!plugin.getConfig().getBoolean("protection.block-teleports", true)) {
            return;
        }

        Player player = event.getPlayer();
        if (!duelManager.isInDuel(player.getUniqueId())) {
            return;
        }
        if (player.hasPermission("cduels.bypass.protection")) {
            return;
        }

        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        // Plugin teleports always pass, so teleports made with player.teleport, such as returning
        // a player to spawn, are not blocked.
        if (cause == PlayerTeleportEvent.TeleportCause.PLUGIN) {
            return;
        }

        // Only command, chorus fruit and ender pearl teleports are cancelled; other causes such as
        // portals pass.
        if (cause == PlayerTeleportEvent.TeleportCause.COMMAND
                || cause == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT
                || cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
            event.setCancelled(true);
            plugin.messages().send(player, "duel-teleport-blocked");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        // attacker is null for non-player damagers, and the victim's session decides which case
        // below applies.
        Player attacker = resolveAttacker(event.getDamager());
        DuelSession victimSession = duelManager.getSession(victim.getUniqueId());

        // A duelist hitting a player outside any duel is stopped while block-external-damage is on
        // (the default).
        if (victimSession == null && attacker != null && duelManager.isInDuel(attacker.getUniqueId())) {
            if (plugin.getConfig().getBoolean("protection.block-external-damage", true)) {
                event.setCancelled(true);
            }
            return;
        }

        if (victimSession == null) {
            return;
        }

        // Mobs and non-player projectiles can still damage a duelist.
        if (attacker == null) {
            return;
        }

        DuelSession attackerSession = duelManager.getSession(attacker.getUniqueId());
        // Hits between two players in the same session are allowed; hits from an outsider or from
        // a player in a different duel are blocked when the setting is on.
        if (attackerSession != null && attackerSession == victimSession) {
            return;
        }

        if (plugin.getConfig().getBoolean("protection.block-external-damage", true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!canModifyBlock(event.getPlayer(), event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!canModifyBlock(event.getPlayer(), event.getBlockPlaced())) {
            event.setCancelled(true);
        }
    }

    /**
     * In PROTECT_ARENA, a duelist may edit a block inside their arena region that the session does
     * not mark as original, and no block outside the region. A player not in a duel may edit only
     * where no session covers the location.
     */
    private boolean canModifyBlock(Player player, Block block) {
        BlockBuildingMode mode = blockBuildingMode();
        if (mode == BlockBuildingMode.NONE) {
            return true;
        }

        DuelSession playerSession = duelManager.getSession(player.getUniqueId());
        if (mode == BlockBuildingMode.BLOCK_ALL) {
            // BLOCK_ALL: duelists can never edit, and others are stopped anywhere a session
            // covers.
            return playerSession == null && duelManager.getSessionAt(block.getLocation()) == null;
        }

        if (playerSession != null) {
            // Without a region nothing counts as inside, so the duelist may not edit at all.
            if (!playerSession.getArena().hasRegion()) {
                return false;
            }
            return playerSession.getArena().contains(block.getLocation())
                    && !playerSession.isOriginalArenaBlock(block);
        }

        return duelManager.getSessionAt(block.getLocation()) == null;
    }

    private BlockBuildingMode blockBuildingMode() {
        // The raw value is read so both YAML booleans and strings work, and true and false behave
        // the same bare or quoted. A missing key defaults to protect-arena.
        Object configuredMode = plugin.getConfig().get("protection.block-building", "protect-arena");
        if (configuredMode instanceof Boolean blockBuilding) {
            return blockBuilding ? BlockBuildingMode.BLOCK_ALL : BlockBuildingMode.NONE;
        }
        if (configuredMode instanceof String text) {
            String mode = text.trim().toLowerCase(Locale.ROOT);
            switch (mode) {
                case "true" -> {
                    return BlockBuildingMode.BLOCK_ALL;
                }
                case "false" -> {
                    return BlockBuildingMode.NONE;
                }
                case "protect-arena" -> {
                    return BlockBuildingMode.PROTECT_ARENA;
                }
                default -> {
                    // Handled by the shared invalid-value warning below.
                }
            }
        }
        // Any value not matched above, such as 5 or 'yes', logs one warning and falls back to
        // PROTECT_ARENA.
        String invalidMode = String.valueOf(configuredMode);
        if (!invalidMode.equals(warnedInvalidBlockBuildingMode)) {
            plugin.getLogger().warning("Invalid protection.block-building value '" + invalidMode
                    + "'; expected true, false, or protect-arena. Using protect-arena.");
            warnedInvalidBlockBuildingMode = invalidMode;
        }
        return BlockBuildingMode.PROTECT_ARENA;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (!plugin.getConfig().getBoolean("protection.block-item-drop", true)) {
            return;
        }

        // Any drop by a dueling player is cancelled while block-item-drop is on (the default).
        if (duelManager.isInDuel(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!plugin.getConfig().getBoolean("protection.block-item-pickup", true)) {
            return;
        }

        // Only pickups by players are considered, so mobs picking up items in an arena are
        // unaffected.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        if (duelManager.isInDuel(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at normal priority, unlike the other handlers. Hunger freezing is off by default, and
     * when on it cancels both drops and gains in food level for duelists.
     */
    @EventHandler(ignoreCancelled = true)
    public void onFoodChange(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        if (!plugin.getConfig().getBoolean("protection.freeze-hunger", false)) {
            return;
        }

        if (duelManager.isInDuel(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * The attacker is the damaging player or the player who shot a projectile, otherwise null.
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
