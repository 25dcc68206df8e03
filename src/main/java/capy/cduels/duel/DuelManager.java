/*
 * Runs the full duel lifecycle. It covers one-on-one challenge requests, group lobbies where each
 * invitee accepts or denies, a first-come match queue, test duels against a simulated opponent,
 * live sessions, spectating, rematch offers, cooldowns and an admin settings menu. The maps in
 * this class are the shared state, and requests and lobbies are each indexed under more than one
 * key, so entries must be added and removed in every index together. A typical path runs from the
 * kit selection menu to the arena selection menu, which is skipped when a single enabled arena
 * fits, and then to createChallenge or createGroupLobby. Accepting a request or finishing a lobby
 * leads to startMatch, which snapshots the players and the arena blocks, runs a countdown task and
 * then calls startCombat. endDuel or eliminateDuelPlayer later restores the snapshots, records
 * stats and runs the end command hooks, and freeArenas treats an arena as busy while any session
 * or lobby names it.
 */
package capy.cduels.duel;

import capy.cduels.CDuels;
import capy.cduels.data.Arena;
import capy.cduels.data.ArenaBlockPosition;
import capy.cduels.data.ArenaManager;
import capy.cduels.data.ArenaRegionSnapshotService;
import capy.cduels.data.DuelKit;
import capy.cduels.data.DuelStatsService;
import capy.cduels.data.KitManager;
import capy.cduels.data.MenuService;
import capy.cduels.data.MessageService;
import capy.cduels.data.PlayerStateSnapshot;
import capy.cduels.data.WorldGuardSupport;
import capy.cduels.event.DuelEndEvent;
import capy.cduels.event.DuelStartEvent;
import capy.cduels.gui.ArenaSelectionHolder;
import capy.cduels.gui.DuelLobbyHolder;
import capy.cduels.gui.KitSelectionHolder;
import capy.cduels.gui.KitViewerHolder;
import capy.cduels.gui.OverviewMenuHolder;
import capy.cduels.gui.SettingsMenuHolder;
import capy.cduels.util.ArenaSelectionUtil;
import capy.cduels.util.DuelCommandHookUtil;
import capy.cduels.util.DuelEloUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class DuelManager {

    private final CDuels plugin;
    private final ArenaManager arenaManager;
    private final ArenaRegionSnapshotService regionSnapshots;
    private final KitManager kitManager;
    private final MenuService menus;
    private final MessageService messages;
    private final DuelStatsService stats;
    /**
     * These keys tag menu items through the persistent data container, so a click can be read back
     * as a kit name, an arena name or the random-arena flag without parsing display names; the
     * getters further down expose them for that purpose.
     */
    private final NamespacedKey kitNameKey;
    private final NamespacedKey arenaNameKey;
    private final NamespacedKey randomArenaKey;
    private final Random random = new Random();
    /**
     * Round-robin cursor shared by every chooseArena call. It only advances when the configured
     * mode is round-robin and an arena was actually picked.
     */
    private int arenaSelectionIndex;

    /**
     * The same DuelRequest object is stored under its target here and under its requester in the
     * next map. storeRequest and removeRequestByTarget update both together, which limits each
     * player to one incoming and one outgoing one-on-one request at a time.
     */
    private final Map<UUID, DuelRequest> requestsByTarget = new LinkedHashMap<>();
    private final Map<UUID, DuelRequest> requestsByRequester = new LinkedHashMap<>();
    /**
     * Lobbies keyed by their own id. lobbiesByHost and lobbiesByInvitee point at the same objects,
     * and removeDuelLobby is the single place that clears all three.
     */
    private final Map<UUID, DuelLobby> duelLobbies = new LinkedHashMap<>();
    private final Map<UUID, DuelLobby> lobbiesByHost = new HashMap<>();
    private final Map<UUID, DuelLobby> lobbiesByInvitee = new HashMap<>();
    /**
     * Every real participant maps to the one session they share, so one session appears under
     * several keys and session counts are de-duplicated through a LinkedHashSet. The simulated
     * opponent of a test duel is never put in this map.
     */
    private final Map<UUID, DuelSession> sessionsByPlayer = new LinkedHashMap<>();
    /**
     * Holds the return location, previous game mode and watched player for each spectator, so
     * stopSpectating can put them back.
     */
    private final Map<UUID, SpectateSession> spectatingPlayers = new LinkedHashMap<>();
    /**
     * Players whose next chat line is read as a numeric value for the named setting, not as chat.
     */
    private final Map<UUID, SettingInputTarget> pendingSettingInputs = new HashMap<>();
    /**
     * FIFO queue of players waiting for a random opponent. attemptQueuePair consumes it two
     * entries at a time.
     */
    private final Deque<UUID> matchQueue = new ArrayDeque<>();
    /**
     * Both players of a finished one-on-one match get an entry here pointing at their opponent, so
     * either of them can ask for a rematch until it expires.
     */
    private final Map<UUID, RematchOffer> rematchOffers = new HashMap<>();
    /**
     * Opt-out set held only in memory. A player in it neither sends nor receives challenges unless
     * they have the bypass permission.
     */
    private final Set<UUID> duelRequestsDisabled = new HashSet<>();
    /**
     * Owner id mapped to the set of players that owner ignores. Challenge checks test both
     * directions through isIgnored and isIgnoring.
     */
    private final Map<UUID, Set<UUID>> ignoredTargets = new HashMap<>();
    /**
     * Epoch milliseconds until which a player may not send new challenges. Entries are only
     * consulted while duel.cooldown-seconds is positive.
     */
    private final Map<UUID, Long> duelCooldownUntil = new HashMap<>();

    public DuelManager(CDuels plugin, ArenaManager arenaManager, KitManager kitManager, MessageService messages,
                       MenuService menus, DuelStatsService stats, ArenaRegionSnapshotService regionSnapshots) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.regionSnapshots = regionSnapshots;
        this.kitManager = kitManager;
        this.messages = messages;
        this.menus = menus;
        this.stats = stats;
        // The keys are namespaced by the plugin instance, so they stay stable across restarts and
        // match items created in earlier menus.
        this.kitNameKey = new NamespacedKey(plugin, "kit-name");
        this.arenaNameKey = new NamespacedKey(plugin, "arena-name");
        this.randomArenaKey = new NamespacedKey(plugin, "random-arena");
    }

    /**
     * Tears down all transient state when the plugin stops. No stats, end events or win messages
     * are produced for sessions closed this way; players are only restored and arenas reset.
     */
    public void shutdown() {
        // Cancel pending request and lobby timers.
        for (DuelRequest request : requestsByTarget.values()) {
            // Expiry tasks are cancelled before the maps are cleared, so no scheduled callback
            // runs after shutdown.
            BukkitTask expirationTask = request.getExpirationTask();
            if (expirationTask != null) {
                expirationTask.cancel();
            }
        }
        for (DuelLobby lobby : duelLobbies.values()) {
            if (lobby.getExpirationTask() != null) {
                lobby.getExpirationTask().cancel();
            }
        }
        requestsByTarget.clear();
        requestsByRequester.clear();
        duelLobbies.clear();
        lobbiesByHost.clear();
        lobbiesByInvitee.clear();

        // Restore everyone who is still online so shutdown does not trap players in duel state.
        boolean restoreOnEnd = plugin.getConfig().getBoolean("duel.restore-inventory-on-end", true);
        // Copied into a set because several players share one session; each session is then
        // processed exactly once, including its single arena restore.
        LinkedHashSet<DuelSession> activeSessions = new LinkedHashSet<>(sessionsByPlayer.values());
        for (DuelSession session : activeSessions) {
            for (UUID participantId : session.getPlayers()) {
                Player participant = Bukkit.getPlayer(participantId);
                if (participant == null || !participant.isOnline()) {
                    continue;
                }
                // The countdown makes participants invulnerable, so this is reset even when
                // inventory restoring is turned off in the config.
                participant.setInvulnerable(false);
                PlayerStateSnapshot snapshot = session.getSnapshot(participantId);
                if (restoreOnEnd && snapshot != null) {
                    snapshot.restore(participant);
                }
            }
            // Arena blocks are reset once per session after its participants have been handled.
            regionSnapshots.restore(session.getArena());
        }
        sessionsByPlayer.clear();
        // Iterates over a copy because stopSpectating removes the entry from spectatingPlayers
        // while the loop is running.
        for (UUID spectatorId : new ArrayList<>(spectatingPlayers.keySet())) {
            Player spectator = Bukkit.getPlayer(spectatorId);
            if (spectator != null && spectator.isOnline()) {
                stopSpectating(spectator);
            } else {
                // Offline spectators cannot be teleported, so their entry is just dropped.
                spectatingPlayers.remove(spectatorId);
            }
        }
        matchQueue.clear();
        rematchOffers.clear();
        duelCooldownUntil.clear();
        pendingSettingInputs.clear();
    }

    public DuelSession getSession(UUID playerId) {
        return sessionsByPlayer.get(playerId);
    }

    /**
     * Scans each distinct session in insertion order and returns the first one whose arena
     * contains the location. Returns null for a null location or when no arena matches.
     */
    public DuelSession getSessionAt(Location location) {
        if (location == null) {
            return null;
        }
        for (DuelSession session : new LinkedHashSet<>(sessionsByPlayer.values())) {
            if (session.getArena() != null && session.getArena().contains(location)) {
                return session;
            }
        }
        return null;
    }

    public boolean isInDuel(UUID playerId) {
        return sessionsByPlayer.containsKey(playerId);
    }

    public DuelRequest getRequest(UUID targetId) {
        return requestsByTarget.get(targetId);
    }

    public DuelRequest getOutgoingRequest(UUID requesterId) {
        return requestsByRequester.get(requesterId);
    }

    /**
     * A one-on-one request takes precedence over a group lobby invite. Returns an empty string,
     * not null, when the player has neither.
     */
    public String getPendingKitName(UUID playerId) {
        DuelRequest request = requestsByTarget.get(playerId);
        if (request != null) {
            return request.getKitName();
        }
        DuelLobby lobby = lobbiesByInvitee.get(playerId);
        return lobby == null ? "" : lobby.getKitName();
    }

    /**
     * Pre-checks for a one-on-one challenge before the menu opens. The arena check goes through
     * the player overload, so players with admin permission also count disabled arenas. The
     * target's own state is only checked later, in createChallenge.
     */
    public void openKitSelection(Player challenger, Player target) {
        List<String> kitNames = kitManager.getKitNames();
        if (kitNames.isEmpty()) {
            messages.send(challenger, "no-kits");
            return;
        }
        if (isInDuel(challenger.getUniqueId())) {
            messages.send(challenger, "duel-in-progress");
            return;
        }
        if (!hasAvailableArena(challenger)) {
            messages.send(challenger, "no-free-arenas");
            return;
        }
        openKitSelection(challenger, target, 0);
    }

    public void openKitSelection(Player challenger, Player target, int page) {
        openKitSelection(challenger, List.of(target.getUniqueId()), page, false, false);
    }

    public void openGroupKitSelection(Player challenger, List<Player> targets) {
        openGroupKitSelection(challenger, targets, 0);
    }

    /**
     * Validates a whole group before any menu opens. The cap is at least 2 whatever the config
     * says, and it counts the challenger. For example, with max-players 16, fifteen targets give
     * 16 players and pass, while sixteen targets give 17 and are rejected.
     */
    public void openGroupKitSelection(Player challenger, List<Player> targets, int page) {
        int maxPlayers = Math.max(2, plugin.getConfig().getInt("duel.max-players", 16));
        if (targets.isEmpty() || targets.size() + 1 > maxPlayers) {
            messages.send(challenger, "duel-player-limit", "%max%", String.valueOf(maxPlayers));
            return;
        }
        if (isInDuel(challenger.getUniqueId()) || lobbiesByHost.containsKey(challenger.getUniqueId())) {
            messages.send(challenger, "duel-in-progress");
            return;
        }
        if (!canSendChallenges(challenger)) {
            messages.send(challenger, "duel-requests-disabled-self");
            return;
        }
        if (isOnCooldown(challenger.getUniqueId())) {
            messages.send(challenger, "duel-cooldown-active", "%seconds%",
                String.valueOf(cooldownSecondsRemaining(challenger.getUniqueId())));
            return;
        }
        // A LinkedHashSet keeps the order while detecting duplicates. The self check runs before
        // the null and duplicate check, so naming yourself gives the self-duel message.
        Set<UUID> uniqueTargets = new LinkedHashSet<>();
        for (Player target : targets) {
            if (target != null && target.getUniqueId().equals(challenger.getUniqueId())) {
                messages.send(challenger, "self-duel");
                return;
            }
            if (target == null || !target.isOnline() || !uniqueTargets.add(target.getUniqueId())) {
                messages.send(challenger, "duel-invalid-target-list");
                return;
            }
            // A target is unavailable if already dueling, already invited to a lobby, already
            // holding an incoming request, opted out, or on either side of an ignore.
            if (isInDuel(target.getUniqueId()) || lobbiesByInvitee.containsKey(target.getUniqueId())
                || requestsByTarget.containsKey(target.getUniqueId())
                || !canReceiveChallenges(target)
                || isIgnored(challenger.getUniqueId(), target.getUniqueId())
                || isIgnoring(challenger.getUniqueId(), target.getUniqueId())) {
                messages.send(challenger, "duel-target-unavailable", "%player%", target.getName());
                return;
            }
        }
        int playerCount = targets.size() + 1;
        // Capacity is checked with the full head count. A lobby for 5 players needs an arena whose
        // isReadyForPlayers(5) holds, not just a free arena.
        if (freeArenas(hasDuelAdminAccess(challenger), playerCount).isEmpty()) {
            messages.send(challenger, "duel-no-arena-capacity", "%players%", String.valueOf(playerCount));
            return;
        }
        openKitSelection(challenger, targets.stream()
            .map(OfflinePlayer::getUniqueId)
            .toList(), page, false, true);
    }

    public void openTestDuelSelection(Player challenger) {
        openTestDuelSelection(challenger, 0);
    }

    /**
     * A test duel is modelled as a challenge whose target is the challenger themself, with the
     * testDuel flag set on the menu holder.
     */
    public void openTestDuelSelection(Player challenger, int page) {
        List<String> kitNames = kitManager.getKitNames();
        if (kitNames.isEmpty()) {
            messages.send(challenger, "no-kits");
            return;
        }
        if (isInDuel(challenger.getUniqueId())) {
            messages.send(challenger, "duel-in-progress");
            return;
        }
        if (!hasAvailableArena(challenger)) {
            messages.send(challenger, "no-free-arenas");
            return;
        }
        openKitSelection(challenger, List.of(challenger.getUniqueId()), page, true, false);
    }

    private void openKitSelection(Player challenger, UUID targetId, int page, boolean testDuel) {
        openKitSelection(challenger, List.of(targetId), page, testDuel, false);
    }

    /**
     * Builds the paged kit menu that all selection paths share. Kits fill slots from 0 and
     * navigation buttons sit at config slots defaulting to the bottom row. For example, with size
     * 54 and 100 kits, usableSlots is 45 and totalPages is 3; a requested page 5 is clamped to 2,
     * which shows kits 90 to 99.
     */
    private void openKitSelection(Player challenger, List<UUID> targetIds, int page,
                                  boolean testDuel, boolean groupChallenge) {
        List<String> kitNames = kitManager.getKitNames();
        if (kitNames.isEmpty()) {
            messages.send(challenger, "no-kits");
            return;
        }
        // A group needs room for every target plus the challenger, while single and test
        // challenges check two-player capacity.
        int requiredPlayers = groupChallenge ? targetIds.size() + 1 : 2;
        if (freeArenas(hasDuelAdminAccess(challenger), requiredPlayers).isEmpty()) {
            messages.send(challenger, "no-free-arenas");
            return;
        }
        // The size has a minimum of 9, and the kit area is capped at 45 slots so that a 54-slot
        // menu keeps its last row for buttons.
        int size = Math.max(9, menus.integer("menus.kit-selection.size", plugin.getConfig().getInt("duel.kit-menu-size", 54)));
        int usableSlots = Math.min(size, 45);
        int totalPages = Math.max(1, (int) Math.ceil((double) kitNames.size() / usableSlots));
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        // Group holders carry the whole target list. Single and test holders carry one target id
        // plus the test flag, and the click handler reads these back.
        KitSelectionHolder selectionHolder = groupChallenge
            ? new KitSelectionHolder(targetIds, safePage, true)
            : new KitSelectionHolder(targetIds.get(0), safePage, testDuel);
        Inventory inventory = Bukkit.createInventory(
            selectionHolder,
            size,
            menus.colored("menus.kit-selection.title", "&8Select Kit")
        );
        // The holder is read back from the created inventory and given a reference to it, so it
        // can later return the menu it belongs to.
        KitSelectionHolder holder = (KitSelectionHolder) inventory.getHolder();
        if (holder != null) {
            holder.setInventory(inventory);
        }
        int start = safePage * usableSlots;
        for (int index = 0; index < usableSlots && start + index < kitNames.size(); index++) {
            String kitName = kitNames.get(start + index);
            inventory.setItem(index, kitPreviewItem(kitManager.getKit(kitName)));
        }
        // safePage is zero-based while the lore is one-based, so the previous page is shown as
        // safePage and the next page as safePage + 2.
        if (safePage > 0) {
            inventory.setItem(menus.integer("menus.kit-selection.buttons.previous-page.slot", size - 9),
                menus.item("menus.kit-selection.buttons.previous-page", Material.ARROW, "&ePrevious Page", "&7Go to page " + safePage));
        }
        if (safePage + 1 < totalPages) {
            inventory.setItem(menus.integer("menus.kit-selection.buttons.next-page.slot", size - 1),
                menus.item("menus.kit-selection.buttons.next-page", Material.ARROW, "&eNext Page", "&7Go to page " + (safePage + 2)));
        }
        inventory.setItem(menus.integer("menus.kit-selection.buttons.cancel.slot", size - 5),
            menus.item("menus.kit-selection.buttons.cancel", Material.BARRIER, "&cCancel", "&7Close without sending a request."));
        // The per-menu filler flag falls back to the global menus.filler.enabled flag, which
        // defaults to true.
        if (menus.bool("menus.kit-selection.filler.enabled", menus.bool("menus.filler.enabled", true))) {
            // Button slots are excluded, so a button that is hidden, such as Previous Page on the
            // first page, leaves an empty slot and not a filler pane.
            fillEmptyWithFiller(inventory, 0, size, "menus.kit-selection.filler",
                menus.integer("menus.kit-selection.buttons.previous-page.slot", size - 9),
                menus.integer("menus.kit-selection.buttons.next-page.slot", size - 1),
                menus.integer("menus.kit-selection.buttons.cancel.slot", size - 5));
        }
        challenger.openInventory(inventory);
        challenger.playSound(challenger.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.1f);
    }

    public void chooseKit(Player challenger, UUID targetId, String kitName) {
        createChallenge(challenger, targetId, kitName, null, false);
    }

    /**
     * Chooses between the arena menu and an immediate lobby. The menu opens when it is enabled and
     * there is a real choice, meaning more than one candidate or any disabled arena. It also
     * opens, even when disabled, if an admin's only candidates are disabled arenas, so a disabled
     * arena is never picked without the admin seeing it.
     */
    public void chooseGroupKit(Player challenger, List<UUID> targetIds, String kitName) {
        int playerCount = targetIds.size() + 1;
        if (kitManager.getKit(kitName) == null) {
            messages.send(challenger, "kit-not-found");
            return;
        }
        List<Arena> arenas = freeArenas(hasDuelAdminAccess(challenger), playerCount);
        if (arenas.isEmpty()) {
            messages.send(challenger, "duel-no-arena-capacity", "%players%", String.valueOf(playerCount));
            return;
        }
        boolean disabledArenaAvailable = arenas.stream().anyMatch(Arena::isDisabled);
        boolean adminNeedsDisabledSelection = hasDuelAdminAccess(challenger)
            && freeArenas(false, playerCount).isEmpty()
            && disabledArenaAvailable;
        if ((plugin.getConfig().getBoolean("duel.arena-selection-menu-enabled", true) && (arenas.size() > 1 || disabledArenaAvailable))
            || adminNeedsDisabledSelection) {
            openArenaSelection(challenger, targetIds, kitName, 0, false, true);
            return;
        }
        // With no menu needed, the configured selection mode picks from the candidate list.
        createGroupLobby(challenger, targetIds, kitName, chooseArena(arenas));
    }

    /**
     * Same menu decision as the group path, but with two-player capacity, which also covers the
     * simulated opponent. When no menu is needed, startTestMatch receives a null arena name and
     * lets chooseArena pick.
     */
    public void chooseTestDuelKit(Player challenger, String kitName) {
        if (isInDuel(challenger.getUniqueId())) {
            messages.send(challenger, "duel-in-progress");
            return;
        }
        if (kitManager.getKit(kitName) == null) {
            messages.send(challenger, "kit-not-found");
            return;
        }
        boolean canUseDisabledArenas = hasDuelAdminAccess(challenger);
        List<Arena> availableArenas = freeArenas(canUseDisabledArenas);
        if (availableArenas.isEmpty()) {
            messages.send(challenger, "no-free-arenas");
            return;
        }
        boolean disabledArenaAvailable = availableArenas.stream().anyMatch(Arena::isDisabled);
        boolean adminNeedsDisabledSelection = canUseDisabledArenas && freeArenas().isEmpty() && disabledArenaAvailable;
        if ((plugin.getConfig().getBoolean("duel.arena-selection-menu-enabled", true) && (availableArenas.size() > 1 || disabledArenaAvailable))
            || adminNeedsDisabledSelection) {
            openArenaSelection(challenger, challenger.getUniqueId(), kitName, 0, true);
            return;
        }
        startTestMatch(challenger, kitName, null);
    }

    /**
     * Validates a one-on-one challenge and stores it as a pending request. Checks run in a fixed
     * order and the first failure decides the message the challenger sees. arenaChosen is true
     * when the call comes from the arena step, so the menu is not reopened; a null arenaName then
     * means a random arena is chosen at accept time.
     */
    private void createChallenge(Player challenger, UUID targetId, String kitName, String arenaName, boolean arenaChosen) {
        Player target = Bukkit.getPlayer(targetId);
        if (target == null || !target.isOnline()) {
            messages.send(challenger, "player-not-found");
            return;
        }
        if (challenger.getUniqueId().equals(targetId)) {
            messages.send(challenger, "self-duel");
            return;
        }
        if (isInDuel(challenger.getUniqueId()) || isInDuel(targetId)) {
            messages.send(challenger, "duel-in-progress");
            return;
        }
        if (kitManager.getKit(kitName) == null) {
            messages.send(challenger, "kit-not-found");
            return;
        }
        boolean canUseDisabledArenas = hasDuelAdminAccess(challenger);
        if (!hasAvailableArena(canUseDisabledArenas)) {
            messages.send(challenger, "no-free-arenas");
            return;
        }
        if (!canSendChallenges(challenger)) {
            messages.send(challenger, "duel-requests-disabled-self");
            return;
        }
        if (!canReceiveChallenges(target)) {
            messages.send(challenger, "duel-requests-disabled-target", "%player%", target.getName());
            return;
        }
        if (isIgnored(challenger.getUniqueId(), target.getUniqueId())
            || isIgnoring(challenger.getUniqueId(), target.getUniqueId())) {
            messages.send(challenger, "duel-ignored-target", "%player%", target.getName());
            return;
        }
        if (isOnCooldown(challenger.getUniqueId())) {
            messages.send(challenger, "duel-cooldown-active", "%seconds%",
                String.valueOf(cooldownSecondsRemaining(challenger.getUniqueId())));
            return;
        }

        // A challenger may have one outgoing request. A second attempt is refused here instead of
        // silently replacing the first.
        DuelRequest activeRequest = requestsByRequester.get(challenger.getUniqueId());
        if (activeRequest != null) {
            messages.send(challenger, "request-already-active", "%player%", activeRequest.getTargetName());
            return;
        }

        // Two-player capacity is used here because a challenge always involves exactly two
        // players.
        List<Arena> availableArenas = freeArenas(canUseDisabledArenas);
        boolean disabledArenaAvailable = availableArenas.stream().anyMatch(Arena::isDisabled);
        boolean adminNeedsDisabledSelection = canUseDisabledArenas
            && freeArenas().isEmpty()
            && disabledArenaAvailable;
        // Arena menu rule: open it when it is enabled and there is a choice, or when an admin has
        // only disabled arenas, unless the arena step has already happened.
        if (!arenaChosen && ((plugin.getConfig().getBoolean("duel.arena-selection-menu-enabled", true)
            && (availableArenas.size() > 1 || disabledArenaAvailable))
            || adminNeedsDisabledSelection)) {
            openArenaSelection(challenger, targetId, kitName, 0);
            return;
        }
        // The named arena is checked again because the menu may have been opened before another
        // duel or lobby took that arena.
        if (arenaChosen && arenaName != null
            && availableArenas.stream().noneMatch(arena -> arena.getName().equalsIgnoreCase(arenaName))) {
            messages.send(challenger, "no-free-arenas");
            return;
        }

        DuelRequest request = new DuelRequest(challenger.getUniqueId(), targetId, target.getName(), kitName, arenaName);
        // storeRequest replaces any incoming request the target already had and cancels that
        // request's timer.
        storeRequest(request);

        // The timeout has a minimum of 1 second and is converted at 20 ticks per second. For
        // example, 60 seconds schedules expiry 1200 ticks later.
        int timeoutSeconds = Math.max(1, plugin.getConfig().getInt("duel.request-timeout-seconds", 60));
        request.setExpirationTask(Bukkit.getScheduler().runTaskLater(plugin, () -> expireRequest(targetId), timeoutSeconds * 20L));

        // A null arena is shown as "random" to both players, which matches the later choice made
        // by chooseArena in startMatch.
        String arenaLabel = arenaName == null ? "random" : arenaName;
        messages.send(challenger, "challenge-sent", "%player%", target.getName(), "%kit%", kitName, "%arena%", arenaLabel);
        messages.sendClickable(target, "challenge-received", "%player%", challenger.getName(), "%kit%", kitName, "%arena%", arenaLabel);
    }

    public void openArenaSelection(Player challenger, UUID targetId, String kitName, int page) {
        openArenaSelection(challenger, List.of(targetId), kitName, page, false, false);
    }

    public void openArenaSelectionForTestDuel(Player challenger, String kitName, int page) {
        openArenaSelection(challenger, List.of(challenger.getUniqueId()), kitName, page, true, false);
    }

    public void openArenaSelectionForGroup(Player challenger, List<UUID> targetIds, String kitName, int page) {
        openArenaSelection(challenger, targetIds, kitName, page, false, true);
    }

    private void openArenaSelection(Player challenger, UUID targetId, String kitName, int page, boolean testDuel) {
        openArenaSelection(challenger, List.of(targetId), kitName, page, testDuel, false);
    }

    /**
     * Builds the arena menu, or skips it when the choice is forced. With exactly one enabled
     * candidate, a group goes straight to a lobby in that arena, a test duel starts in it, and a
     * one-on-one challenge goes to createChallenge with a null name and arenaChosen set, so it
     * cannot loop back into this menu.
     */
    private void openArenaSelection(Player challenger, List<UUID> targetIds, String kitName, int page,
                                    boolean testDuel, boolean groupChallenge) {
        int requiredPlayers = groupChallenge ? targetIds.size() + 1 : 2;
        List<Arena> arenas = freeArenas(hasDuelAdminAccess(challenger), requiredPlayers);
        if (arenas.isEmpty()) {
            messages.send(challenger, "no-free-arenas");
            return;
        }
        if (arenas.size() == 1 && !arenas.get(0).isDisabled()) {
            if (groupChallenge) {
                createGroupLobby(challenger, targetIds, kitName, arenas.get(0));
            } else if (testDuel) {
                startTestMatch(challenger, kitName, arenas.get(0).getName());
            } else {
                createChallenge(challenger, targetIds.get(0), kitName, null, true);
            }
            return;
        }
        // At least two rows. The arena area is the size minus one button row, capped at 45 and at
        // least 1. For example, size 27 gives 18 arenas per page.
        int size = Math.max(18, menus.integer("menus.arena-selection.size", 54));
        int usableSlots = Math.max(1, Math.min(size - 9, 45));
        int totalPages = Math.max(1, (int) Math.ceil((double) arenas.size() / usableSlots));
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        ArenaSelectionHolder selectionHolder = groupChallenge
            ? new ArenaSelectionHolder(targetIds, kitName, safePage, true)
            : new ArenaSelectionHolder(targetIds.get(0), kitName, safePage, testDuel);
        Inventory inventory = Bukkit.createInventory(
            selectionHolder,
            size,
            menus.colored("menus.arena-selection.title", "&8Select Arena")
        );
        ArenaSelectionHolder holder = (ArenaSelectionHolder) inventory.getHolder();
        if (holder != null) {
            holder.setInventory(inventory);
        }
        int start = safePage * usableSlots;
        for (int index = 0; index < usableSlots && start + index < arenas.size(); index++) {
            Arena arena = arenas.get(start + index);
            // Disabled arenas use their own configurable item with a maintenance warning, so
            // admins can see what they are about to pick.
            ItemStack item = arena.isDisabled()
                ? menus.item("menus.arena-selection.disabled-arena-item", Material.BARRIER, "&c%arena% &8(Disabled)", "&cDisabled for maintenance. Select only if maintenance is complete.", "%arena%", arena.getName())
                : menus.item("menus.arena-selection.arena-item", Material.PAPER, "&a%arena%", "&7Select this arena.", "%arena%", arena.getName());
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // The real arena name is stored on the item, so a click resolves the arena even if
                // the display name is restyled in the menu config.
                meta.getPersistentDataContainer().set(arenaNameKey, PersistentDataType.STRING, arena.getName());
                item.setItemMeta(meta);
            }
            inventory.setItem(index, item);
        }
        int previousSlot = menus.integer("menus.arena-selection.buttons.previous-page.slot", size - 9);
        int nextSlot = menus.integer("menus.arena-selection.buttons.next-page.slot", size - 1);
        int randomSlot = menus.integer("menus.arena-selection.buttons.random.slot", size - 5);
        int cancelSlot = menus.integer("menus.arena-selection.buttons.cancel.slot", size - 6);
        if (safePage > 0) {
            inventory.setItem(previousSlot, menus.item("menus.arena-selection.buttons.previous-page", Material.ARROW, "&ePrevious Page", "&7Go to page " + safePage));
        }
        if (safePage + 1 < totalPages) {
            inventory.setItem(nextSlot, menus.item("menus.arena-selection.buttons.next-page", Material.ARROW, "&eNext Page", "&7Go to page " + (safePage + 2)));
        }
        ItemStack randomItem = menus.item("menus.arena-selection.buttons.random", Material.NETHER_STAR, "&eRandom Arena", "&7Use the configured arena selection mode.");
        ItemMeta randomMeta = randomItem.getItemMeta();
        if (randomMeta != null) {
            randomMeta.getPersistentDataContainer().set(randomArenaKey, PersistentDataType.BYTE, (byte) 1);
            randomItem.setItemMeta(randomMeta);
        }
        // Random is offered only when at least one enabled arena fits the players. For one-on-one
        // challenges a random pick leaves the request without an arena name, and acceptRequest
        // then allows only enabled arenas.
        if (!freeArenas(false, requiredPlayers).isEmpty()) {
            inventory.setItem(randomSlot, randomItem);
        }
        inventory.setItem(cancelSlot, menus.item("menus.arena-selection.buttons.cancel", Material.BARRIER, "&cCancel", "&7Close without sending a request."));
        if (menus.bool("menus.arena-selection.filler.enabled", menus.bool("menus.filler.enabled", true))) {
            fillEmptyWithFiller(inventory, 0, size, "menus.arena-selection.filler",
                previousSlot, nextSlot, randomSlot, cancelSlot);
        }
        challenger.openInventory(inventory);
        challenger.playSound(challenger.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.1f);
    }

    /**
     * arenaName null means the random button was clicked; createChallenge then stores a request
     * with no arena name.
     */
    public void chooseArenaForChallenge(Player challenger, UUID targetId, String kitName, String arenaName) {
        createChallenge(challenger, targetId, kitName, arenaName, true);
    }

    /**
     * With a null name, the configured mode picks among the candidates, which for admins can
     * include disabled arenas. Otherwise the name is matched case-insensitively against arenas
     * that can still hold the group.
     */
    public void chooseArenaForGroupChallenge(Player challenger, List<UUID> targetIds, String kitName, String arenaName) {
        int playerCount = targetIds.size() + 1;
        List<Arena> arenas = freeArenas(hasDuelAdminAccess(challenger), playerCount);
        Arena selected = arenaName == null ? chooseArena(arenas) : arenas.stream()
            .filter(arena -> arena.getName().equalsIgnoreCase(arenaName))
            .findFirst()
            .orElse(null);
        if (selected == null) {
            messages.send(challenger, "duel-no-arena-capacity", "%players%", String.valueOf(playerCount));
            return;
        }
        createGroupLobby(challenger, targetIds, kitName, selected);
    }

    /**
     * Only the duel check happens here; startTestMatch validates the kit, and startMatch resolves
     * the arena name.
     */
    public void chooseArenaForTestDuel(Player challenger, String kitName, String arenaName) {
        if (isInDuel(challenger.getUniqueId())) {
            messages.send(challenger, "duel-in-progress");
            return;
        }
        startTestMatch(challenger, kitName, arenaName);
    }

    /**
     * Creates and registers a group lobby. The arena is checked again against current capacity.
     * The invite loop returns on the first unavailable target before any map is written, so a
     * failed attempt leaves no partial lobby behind. While registered, the lobby's arena counts as
     * occupied in freeArenas.
     */
    private void createGroupLobby(Player host, List<UUID> targetIds, String kitName, Arena arena) {
        if (lobbiesByHost.containsKey(host.getUniqueId()) || isInDuel(host.getUniqueId())) {
            messages.send(host, "request-already-active", "%player%", "your current duel");
            return;
        }
        int playerCount = targetIds.size() + 1;
        if (arena == null || !arena.isReadyForPlayers(playerCount)
            || freeArenas(hasDuelAdminAccess(host), playerCount).stream()
            .noneMatch(available -> available.getName().equalsIgnoreCase(arena.getName()))) {
            messages.send(host, "duel-no-arena-capacity", "%players%", String.valueOf(playerCount));
            return;
        }
        DuelLobby lobby = new DuelLobby(host.getUniqueId(), host.getName(), kitName, arena.getName());
        List<Player> invitedPlayers = new ArrayList<>();
        for (UUID targetId : targetIds) {
            Player target = Bukkit.getPlayer(targetId);
            if (target == null || !target.isOnline() || isInDuel(targetId)
                || lobbiesByInvitee.containsKey(targetId) || requestsByTarget.containsKey(targetId)
                || !canReceiveChallenges(target)
                || isIgnored(host.getUniqueId(), targetId)
                || isIgnoring(host.getUniqueId(), targetId)) {
                // Bukkit.getPlayer returns null for players who are not online, so a vanished
                // target is reported as "unknown".
                messages.send(host, "duel-target-unavailable", "%player%", target == null ? "unknown" : target.getName());
                return;
            }
            lobby.addInvite(targetId, target.getName());
            invitedPlayers.add(target);
        }
        // The lobby is indexed under its id, its host and every invitee only after all targets
        // passed validation.
        duelLobbies.put(lobby.getId(), lobby);
        lobbiesByHost.put(host.getUniqueId(), lobby);
        for (UUID targetId : targetIds) {
            lobbiesByInvitee.put(targetId, lobby);
        }
        int timeoutSeconds = Math.max(1, plugin.getConfig().getInt("duel.request-timeout-seconds", 60));
        // When the timer fires, still-pending invites become denied and the lobby tries to start
        // with whoever accepted.
        lobby.setExpirationTask(Bukkit.getScheduler().runTaskLater(plugin, () -> expireDuelLobby(lobby.getId()), timeoutSeconds * 20L));
        openDuelLobby(host, lobby.getId(), 0);
        for (Player target : invitedPlayers) {
            messages.sendClickable(target, "challenge-received", "%player%", host.getName(), "%kit%", kitName, "%arena%", arena.getName());
        }
        messages.send(host, "duel-lobby-created", "%count%", String.valueOf(targetIds.size()), "%arena%", arena.getName());
    }

    /**
     * Returns false when the player has no lobby invite or setStatus refuses the change, which
     * lets acceptRequest fall through to one-on-one requests. Once no invite is pending, the lobby
     * starts automatically.
     */
    public boolean acceptGroupInvite(Player player) {
        DuelLobby lobby = lobbiesByInvitee.get(player.getUniqueId());
        if (lobby == null || !lobby.setStatus(player.getUniqueId(), DuelLobby.Status.ACCEPTED)) {
            return false;
        }
        Player host = Bukkit.getPlayer(lobby.getHostId());
        messages.send(player, "duel-lobby-response", "%status%", "Accepted");
        if (host != null && host.isOnline()) {
            messages.send(host, "duel-lobby-player-response", "%player%", player.getName(), "%status%", "Accepted");
        }
        refreshDuelLobby(lobby);
        if (!lobby.hasPendingInvites()) {
            startDuelLobby(lobby, false);
        }
        return true;
    }

    /**
     * A denial can also be the last pending answer, in which case the lobby starts with the
     * players who accepted.
     */
    public boolean denyGroupInvite(Player player) {
        DuelLobby lobby = lobbiesByInvitee.get(player.getUniqueId());
        if (lobby == null || !lobby.setStatus(player.getUniqueId(), DuelLobby.Status.DENIED)) {
            return false;
        }
        Player host = Bukkit.getPlayer(lobby.getHostId());
        messages.send(player, "duel-lobby-response", "%status%", "Denied");
        if (host != null && host.isOnline()) {
            messages.send(host, "duel-lobby-player-response", "%player%", player.getName(), "%status%", "Denied");
        }
        refreshDuelLobby(lobby);
        if (!lobby.hasPendingInvites()) {
            startDuelLobby(lobby, false);
        }
        return true;
    }

    public void openDuelLobby(Player host) {
        DuelLobby lobby = lobbiesByHost.get(host.getUniqueId());
        if (lobby == null) {
            messages.send(host, "duel-lobby-not-found");
            return;
        }
        openDuelLobby(host, lobby.getId(), 0);
    }

    /**
     * Shows the host one head per invitee, colored by status. The host's own entry is filtered
     * out. The layout is fixed at 54 slots with 45 heads per page, and a lone invitee is centered
     * at slot 22. For example, 46 invitees give 2 pages, and page 2 shows one head at slot 0
     * because the centering only applies when the whole list has one entry.
     */
    public void openDuelLobby(Player host, UUID lobbyId, int page) {
        DuelLobby lobby = duelLobbies.get(lobbyId);
        if (lobby == null || !lobby.getHostId().equals(host.getUniqueId())) {
            messages.send(host, "duel-lobby-not-found");
            return;
        }
        int size = 54;
        int pageSize = 45;
        List<Map.Entry<UUID, DuelLobby.Invite>> invites = lobby.getInvites().entrySet().stream()
            .filter(entry -> !entry.getKey().equals(lobby.getHostId()))
            .toList();
        int totalPages = Math.max(1, (int) Math.ceil((double) invites.size() / pageSize));
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        Inventory inventory = Bukkit.createInventory(
            new DuelLobbyHolder(lobby.getId(), safePage),
            size,
            menus.colored("menus.duel-lobby.title", "&8Duel Lobby")
        );
        DuelLobbyHolder holder = (DuelLobbyHolder) inventory.getHolder();
        if (holder != null) {
            holder.setInventory(inventory);
        }

        int start = safePage * pageSize;
        int displayCount = Math.min(pageSize, invites.size() - start);
        for (int index = 0; index < displayCount; index++) {
            Map.Entry<UUID, DuelLobby.Invite> entry = invites.get(start + index);
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta != null) {
                meta.setOwningPlayer(Bukkit.getOfflinePlayer(entry.getKey()));
                // The switch covers every Status constant, so each invite gets a color.
                String color = switch (entry.getValue().status()) {
                    case ACCEPTED -> "&a";
                    case DENIED -> "&c";
                    case PENDING -> "&e";
                };
                meta.setDisplayName(colorize(color + entry.getValue().playerName()));
                meta.setLore(List.of(colorize("&7Status: " + color + entry.getValue().status().name())));
                head.setItemMeta(meta);
            }
            int slot = invites.size() == 1 ? 22 : index;
            inventory.setItem(slot, head);
        }
        if (safePage > 0) {
            inventory.setItem(45, menus.item("menus.duel-lobby.buttons.previous-page", Material.ARROW, "&ePrevious Page", "&7Go to page " + safePage));
        }
        if (safePage + 1 < totalPages) {
            inventory.setItem(53, menus.item("menus.duel-lobby.buttons.next-page", Material.ARROW, "&eNext Page", "&7Go to page " + (safePage + 2)));
        }
        // Start Now is placed on every page, and its slot 49 is fixed to match
        // handleDuelLobbyClick.
        inventory.setItem(49, menus.item("menus.duel-lobby.buttons.start-now", Material.LIME_CONCRETE, "&aStart Now", "&7Start with accepted players only."));
        if (menus.bool("menus.duel-lobby.filler.enabled", true)) {
            fillEmptyWithFiller(inventory, 0, size, "menus.duel-lobby.filler", 45, 49, 53);
        }
        host.openInventory(inventory);
    }

    /**
     * Slot numbers are fixed and must match openDuelLobby. Next Page is not bounded here because
     * openDuelLobby clamps the page. A click from anyone but the host, or on a lobby that no
     * longer exists, just closes the menu.
     */
    public void handleDuelLobbyClick(Player host, DuelLobbyHolder holder, int slot) {
        DuelLobby lobby = duelLobbies.get(holder.getLobbyId());
        if (lobby == null || !lobby.getHostId().equals(host.getUniqueId())) {
            host.closeInventory();
            return;
        }
        if (slot == 45 && holder.getPage() > 0) {
            openDuelLobby(host, lobby.getId(), holder.getPage() - 1);
        } else if (slot == 53) {
            openDuelLobby(host, lobby.getId(), holder.getPage() + 1);
        } else if (slot == 49) {
            startDuelLobby(lobby, true);
        }
    }

    /**
     * Re-renders only if the host is currently looking at this lobby's menu, keeping the same
     * page, so status changes never force the menu open.
     */
    private void refreshDuelLobby(DuelLobby lobby) {
        Player host = Bukkit.getPlayer(lobby.getHostId());
        if (host == null || !host.isOnline()) {
            return;
        }
        InventoryHolder holder = host.getOpenInventory().getTopInventory().getHolder();
        if (holder instanceof DuelLobbyHolder lobbyHolder && lobbyHolder.getLobbyId().equals(lobby.getId())) {
            openDuelLobby(host, lobby.getId(), lobbyHolder.getPage());
        }
    }

    /**
     * A lobby already removed by acceptance, cancellation or quit leaves nothing to do.
     * hostClickedStartNow is false here, so the lobby is dissolved if fewer than two players
     * accepted.
     */
    private void expireDuelLobby(UUID lobbyId) {
        DuelLobby lobby = duelLobbies.get(lobbyId);
        if (lobby == null) {
            return;
        }
        for (Map.Entry<UUID, DuelLobby.Invite> invite : lobby.getInvites().entrySet()) {
            if (invite.getValue().status() == DuelLobby.Status.PENDING) {
                lobby.setStatus(invite.getKey(), DuelLobby.Status.DENIED);
            }
        }
        refreshDuelLobby(lobby);
        startDuelLobby(lobby, false);
    }

    /**
     * Starts the match with accepted invitees who are still online and not in another duel. If
     * the host's own invite is accepted but the host is offline or in another duel, the lobby is
     * dropped instead. At least two players are needed; after a Start Now click the lobby stays
     * open so the host can wait, while automatic triggers dissolve it.
     */
    private void startDuelLobby(DuelLobby lobby, boolean hostClickedStartNow) {
        List<Player> acceptedPlayers = new ArrayList<>();
        for (Map.Entry<UUID, DuelLobby.Invite> invite : lobby.getInvites().entrySet()) {
            if (invite.getValue().status() != DuelLobby.Status.ACCEPTED) {
                continue;
            }
            Player player = Bukkit.getPlayer(invite.getKey());
            if (player != null && player.isOnline() && !isInDuel(invite.getKey())) {
                acceptedPlayers.add(player);
            } else if (invite.getKey().equals(lobby.getHostId())) {
                removeDuelLobby(lobby);
                return;
            }
        }
        if (acceptedPlayers.size() < 2) {
            Player host = Bukkit.getPlayer(lobby.getHostId());
            if (host != null && host.isOnline()) {
                messages.send(host, "duel-lobby-not-enough-players");
            }
            if (!hostClickedStartNow) {
                removeDuelLobby(lobby);
            }
            return;
        }
        String arenaName = lobby.getArenaName();
        if (hostClickedStartNow) {
            // Only after Start Now can invites still be pending, and those players are told they
            // were left out.
            for (Map.Entry<UUID, DuelLobby.Invite> invite : lobby.getInvites().entrySet()) {
                if (invite.getValue().status() != DuelLobby.Status.PENDING) {
                    continue;
                }
                Player invitedPlayer = Bukkit.getPlayer(invite.getKey());
                if (invitedPlayer != null && invitedPlayer.isOnline()) {
                    messages.send(invitedPlayer, "duel-lobby-not-included");
                }
            }
        }
        // The lobby must be removed before startMatch, because freeArenas counts lobby arenas as
        // occupied and would otherwise reject the lobby's own arena.
        removeDuelLobby(lobby);
        // Disabled arenas are allowed because this arena was already validated for the host when
        // the lobby was created; testDuel is false.
        startMatch(acceptedPlayers, lobby.getKitName(), arenaName, true, false);
    }

    /**
     * Unregisters the lobby from all three maps and stops its timer. The two-argument remove
     * leaves an invitee mapping alone when it points at a different lobby. The host's menu is
     * closed only if it shows this lobby.
     */
    private void removeDuelLobby(DuelLobby lobby) {
        duelLobbies.remove(lobby.getId());
        lobbiesByHost.remove(lobby.getHostId());
        for (UUID playerId : lobby.getInvites().keySet()) {
            lobbiesByInvitee.remove(playerId, lobby);
        }
        if (lobby.getExpirationTask() != null) {
            lobby.getExpirationTask().cancel();
        }
        Player host = Bukkit.getPlayer(lobby.getHostId());
        if (host != null && host.isOnline()
            && host.getOpenInventory().getTopInventory().getHolder() instanceof DuelLobbyHolder holder
            && holder.getLobbyId().equals(lobby.getId())) {
            host.closeInventory();
        }
    }

    /**
     * Group invites take priority. The one-on-one request is removed before any other check, so it
     * is used up even when the match then fails to start.
     */
    public void acceptRequest(Player target) {
        if (acceptGroupInvite(target)) {
            return;
        }
        DuelRequest request = removeRequestByTarget(target.getUniqueId());
        if (request == null) {
            messages.send(target, "no-pending-request");
            return;
        }

        if (request.getExpirationTask() != null) {
            request.getExpirationTask().cancel();
        }

        Player challenger = Bukkit.getPlayer(request.getRequester());
        if (challenger == null || !challenger.isOnline()) {
            messages.send(target, "player-not-found");
            return;
        }
        if (isInDuel(target.getUniqueId()) || isInDuel(challenger.getUniqueId())) {
            messages.send(target, "duel-in-progress");
            return;
        }
        // A disabled arena is allowed only when the request names a specific arena and the
        // challenger has admin access; random requests always use enabled arenas.
        boolean allowDisabledArena = request.getArenaName() != null && hasDuelAdminAccess(challenger);
        if (!hasAvailableArena(allowDisabledArena)) {
            messages.send(target, "no-free-arenas");
            messages.send(challenger, "no-free-arenas");
            return;
        }

        startMatch(challenger, target, request.getKitName(), request.getArenaName(), allowDisabledArena);
    }

    /**
     * The "left" reason eliminates only this player in a free-for-all, while in a two-player
     * session it ends the duel with the other player as winner.
     */
    public void leaveDuel(Player player) {
        if (!isInDuel(player.getUniqueId())) {
            messages.send(player, "not-in-duel");
            return;
        }
        endDuel(player.getUniqueId(), "left");
    }

    /**
     * Looks at a one-on-one request first and a lobby invite second, so a player with both sees
     * the request's kit.
     */
    public boolean openRequestedKit(Player viewer) {
        DuelRequest request = requestsByTarget.get(viewer.getUniqueId());
        if (request == null) {
            DuelLobby lobby = lobbiesByInvitee.get(viewer.getUniqueId());
            if (lobby == null) {
                messages.send(viewer, "no-pending-request");
                return false;
            }
            DuelKit invitedKit = kitManager.getKit(lobby.getKitName());
            if (invitedKit == null) {
                messages.send(viewer, "kit-not-found");
                return false;
            }
            openKitViewer(viewer, invitedKit, lobby.getKitName());
            return true;
        }
        DuelKit kit = kitManager.getKit(request.getKitName());
        if (kit == null) {
            messages.send(viewer, "kit-not-found");
            return false;
        }
        openKitViewer(viewer, kit, request.getKitName());
        return true;
    }

    /**
     * Read-only view of a kit. The first 41 slots mirror the editor contents, and slots beyond the
     * contents array are cleared. Filler only starts at slot 41, so empty kit slots stay visibly
     * empty. The size comes from the config without clamping.
     */
    public void openKitViewer(Player viewer, DuelKit kit, String titleName) {
        int size = menus.integer("menus.kit-view.size", 54);
        Inventory inventory = Bukkit.createInventory(
            new KitViewerHolder(kit.getName()),
            size,
            menus.colored("menus.kit-view.title", "&8Kit: %kit%", "%kit%", titleName)
        );
        KitViewerHolder holder = (KitViewerHolder) inventory.getHolder();
        if (holder != null) {
            holder.setInventory(inventory);
        }
        ItemStack[] contents = kit.toEditorContents();
        for (int index = 0; index < Math.min(size, 41); index++) {
            inventory.setItem(index, index < contents.length ? contents[index] : null);
        }
        inventory.setItem(menus.integer("menus.kit-view.buttons.close.slot", 45),
            menus.item("menus.kit-view.buttons.close", Material.BARRIER, "&cClose", "&7Close this kit viewer."));
        if (menus.bool("menus.kit-view.filler.enabled", menus.bool("menus.filler.enabled", true))) {
            fillEmptyWithFiller(inventory, 41, size, "menus.kit-view.filler", menus.integer("menus.kit-view.buttons.close.slot", 45));
        }
        viewer.openInventory(inventory);
        messages.send(viewer, "kit-view-opened", "%kit%", kit.getName());
    }

    /**
     * Moves the player into spectator mode above the watched duel. When spectate.worldguard.region
     * is set, WorldGuard must be present and the player must stand inside that region before
     * starting.
     */
    public boolean spectate(Player player, Player target) {
        if (!plugin.getConfig().getBoolean("spectate.enabled", true)) {
            messages.send(player, "spectate-disabled");
            return false;
        }
        DuelSession session = getSession(target.getUniqueId());
        if (session == null) {
            messages.send(player, "spectate-no-match");
            return false;
        }
        String requiredRegion = plugin.getConfig().getString("spectate.worldguard.region", "");
        if (!requiredRegion.isBlank()) {
            if (!WorldGuardSupport.isEnabled(plugin.getServer().getPluginManager())) {
                messages.send(player, "spectate-worldguard-missing");
                return false;
            }
            if (!WorldGuardSupport.isInsideRegion(player.getLocation(), requiredRegion)) {
                messages.send(player, "spectate-region-blocked", "%region%", requiredRegion);
                return false;
            }
        }
        // Ending an earlier spectate first teleports the player back and resets their game mode,
        // so the state saved next is the original one and not spectator mode.
        if (spectatingPlayers.containsKey(player.getUniqueId())) {
            stopSpectating(player);
        }
        spectatingPlayers.put(player.getUniqueId(),
            new SpectateSession(player.getLocation().clone(), player.getGameMode(), target.getUniqueId()));
        player.setGameMode(GameMode.SPECTATOR);
        player.teleport(duelCenter(session.getArena()));
        messages.send(player, "spectate-started", "%player%", target.getName(), "%arena%", session.getArena().getName());
        return true;
    }

    /**
     * The return teleport is skipped when the saved location has no world, but the previous game
     * mode is always restored.
     */
    public boolean stopSpectating(Player player) {
        SpectateSession session = spectatingPlayers.remove(player.getUniqueId());
        if (session == null) {
            messages.send(player, "spectate-not-active");
            return false;
        }
        if (session.getReturnLocation() != null && session.getReturnLocation().getWorld() != null) {
            player.teleport(session.getReturnLocation());
        }
        player.setGameMode(session.getPreviousGameMode());
        messages.send(player, "spectate-stopped");
        return true;
    }

    /**
     * Group invites are checked first, as in acceptRequest. A one-on-one denial removes the
     * request, stops its timer and informs both sides.
     */
    public void denyRequest(Player target) {
        if (denyGroupInvite(target)) {
            return;
        }
        DuelRequest request = removeRequestByTarget(target.getUniqueId());
        if (request == null) {
            messages.send(target, "no-pending-request");
            return;
        }

        if (request.getExpirationTask() != null) {
            request.getExpirationTask().cancel();
        }

        Player challenger = Bukkit.getPlayer(request.getRequester());
        if (challenger != null && challenger.isOnline()) {
            messages.send(challenger, "challenge-denied", "%player%", target.getName());
        }
        // Bukkit.getPlayer gives null for players not online, so the target sees "unknown" when
        // the challenger has left.
        messages.send(target, "challenge-denied-self", "%player%", challenger == null ? "unknown" : challenger.getName());
    }

    public void startMatch(Player firstPlayer, Player secondPlayer, String kitName) {
        startMatch(firstPlayer, secondPlayer, kitName, null);
    }

    /**
     * These public overloads never allow disabled arenas; acceptRequest passes its own flag to the
     * private overload.
     */
    public void startMatch(Player firstPlayer, Player secondPlayer, String kitName, String requestedArenaName) {
        startMatch(firstPlayer, secondPlayer, kitName, requestedArenaName, false);
    }

    /**
     * A null second player turns the call into a test duel with a single real participant.
     */
    private void startMatch(Player firstPlayer, Player secondPlayer, String kitName, String requestedArenaName, boolean allowDisabledArena) {
        List<Player> players = secondPlayer == null ? List.of(firstPlayer) : List.of(firstPlayer, secondPlayer);
        startMatch(players, kitName, requestedArenaName, allowDisabledArena, secondPlayer == null);
    }

    /**
     * Passes allowDisabledArena as true, so a test duel accepts a named disabled arena here. The
     * menu path only offers disabled arenas to admins.
     */
    public void startTestMatch(Player player, String kitName, String requestedArenaName) {
        if (isInDuel(player.getUniqueId())) {
            messages.send(player, "duel-in-progress");
            return;
        }
        if (kitManager.getKit(kitName) == null) {
            messages.send(player, "kit-not-found");
            return;
        }
        startMatch(List.of(player), kitName, requestedArenaName, true, true);
    }

    /**
     * Core match start, in this order: pick an arena, snapshot the arena blocks, snapshot each
     * player, register the session, teleport, equip the kit, then run the countdown. Nothing is
     * changed on the players until the arena and kit checks and the region snapshot have
     * succeeded.
     */
    private void startMatch(List<Player> players, String kitName, String requestedArenaName,
                            boolean allowDisabledArena, boolean testDuel) {
        // A test duel reserves one extra slot for the simulated opponent.
        int realPlayerCount = players.size();
        // For example, a test duel with one real player needs an arena ready for 2.
        int sessionPlayerCount = realPlayerCount + (testDuel ? 1 : 0);
        List<Arena> arenas = freeArenas(allowDisabledArena, sessionPlayerCount);
        Arena arena = requestedArenaName == null
            ? chooseArena(arenas)
            : arenas.stream()
            .filter(candidate -> candidate.getName().equalsIgnoreCase(requestedArenaName))
            .findFirst()
            .orElse(null);
        // A named arena that is missing or busy gives arena-unavailable. With no name, the message
        // tells whether no arena exists at all or all are busy.
        if (arena == null) {
            if (requestedArenaName != null) {
                sendToPlayers(players, "arena-unavailable", "%arena%", requestedArenaName);
                return;
            }
            if (arenaManager.getArenas().isEmpty()) {
                sendToPlayers(players, "no-arenas");
            } else {
                sendToPlayers(players, "no-free-arenas");
            }
            return;
        }

        DuelKit kit = kitManager.getKit(kitName);
        if (kit == null) {
            sendToPlayers(players, "kit-not-found");
            return;
        }

        // Blocks are captured before anyone enters so the arena can be reset at the end. A null
        // result aborts the start before any player has been touched.
        Set<ArenaBlockPosition> originalArenaBlocks = regionSnapshots.capture(arena);
        if (originalArenaBlocks == null) {
            sendToPlayers(players, "arena-region-snapshot-failed", "%arena%", arena.getName());
            return;
        }

        List<UUID> playerIds = new ArrayList<>();
        // Player state is captured before teleporting, clearing or applying the kit, so restoring
        // later returns each player to their pre-duel state.
        Map<UUID, PlayerStateSnapshot> snapshots = new LinkedHashMap<>();
        for (int index = 0; index < players.size(); index++) {
            Player participant = players.get(index);
            playerIds.add(participant.getUniqueId());
            snapshots.put(participant.getUniqueId(), new PlayerStateSnapshot(participant));
        }

        // The simulated opponent is a random UUID. It is added to the session's player list but
        // never to sessionsByPlayer, so no real player can be matched to it.
        UUID testingPlayerId = testDuel ? UUID.randomUUID() : null;
        if (testDuel) {
            playerIds.add(testingPlayerId);
        }
        DuelSession session = new DuelSession(playerIds, kitName, arena, snapshots, originalArenaBlocks, testDuel);
        // Spawns are numbered from 1 in list order. A spawn that is missing or has no world leaves
        // the player where they are.
        for (int index = 0; index < players.size(); index++) {
            Player participant = players.get(index);
            sessionsByPlayer.put(participant.getUniqueId(), session);
            teleportForDuel(participant, arena.getPlayerSpawn(index + 1));
        }

        // Clearing happens before kit.apply, so the kit is not merged with items the player
        // brought.
        if (plugin.getConfig().getBoolean("duel.clear-inventory-before-duel", true)) {
            for (Player participant : players) {
                participant.getInventory().clear();
            }
        }

        for (Player participant : players) {
            kit.apply(participant);
            participant.setGameMode(GameMode.SURVIVAL);
            setFullHealth(participant);
            participant.setFoodLevel(20);
            participant.setSaturation(20.0f);
        }

        // Keep players invulnerable until combat starts.
        int countdownSeconds = Math.max(0, plugin.getConfig().getInt("duel.countdown-seconds", 5));
        for (Player participant : players) {
            participant.setInvulnerable(true);
        }

        // A countdown of 0 or less skips the timer and starts combat at once; the negative case is
        // already clamped to 0 above.
        if (countdownSeconds <= 0) {
            startCombat(session, players, testingPlayerId, arena, kitName, testDuel);
            return;
        }

        session.startCountdown();
        // Single-element array so the anonymous task can cancel itself once it has been scheduled.
        BukkitTask[] taskHolder = new BukkitTask[1];
        // Runs every 20 ticks starting at once. For example, with a countdown of 3, titles show 3,
        // 2 and 1 on the first three runs, and the fourth run, about three seconds in, starts
        // combat.
        taskHolder[0] = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            private int remaining = countdownSeconds;

            @Override
            public void run() {
                // Participants who went offline during the countdown are treated as having quit.
                for (UUID participantId : session.getActivePlayers()) {
                    // The simulated opponent has no Player object and is never checked for
                    // presence.
                    if (session.isTestingPlayer(participantId)) {
                        continue;
                    }
                    Player participant = Bukkit.getPlayer(participantId);
                    if (participant == null || !participant.isOnline()) {
                        // In a free-for-all this eliminates just that player; in a two-player
                        // session it ends the whole session.
                        endDuel(participantId, "quit");
                    }
                }
                // False once endDuel has removed every player, for example after a quit above,
                // which tells the task its session is gone.
                boolean sessionStillActive = session.getPlayers().stream()
                    .anyMatch(id -> sessionsByPlayer.get(id) == session);
                long activeOnlinePlayers = session.getActivePlayers().stream()
                    .filter(id -> !session.isTestingPlayer(id))
                    .map(Bukkit::getPlayer)
                    .filter(player -> player != null && player.isOnline())
                    .count();
                // A test duel keeps going with one real player, a normal duel needs two, and the
                // task cancels itself otherwise.
                if (!sessionStillActive || activeOnlinePlayers < (testDuel ? 1 : 2)) {
                    taskHolder[0].cancel();
                    return;
                }
                if (remaining <= 0) {
                    // Combat starts with the active players still online at this moment, not the
                    // original list, so quitters are left out.
                    List<Player> activePlayers = session.getActivePlayers().stream()
                        .filter(id -> !session.isTestingPlayer(id))
                        .map(Bukkit::getPlayer)
                        .filter(player -> player != null && player.isOnline())
                        .toList();
                    startCombat(session, activePlayers, testingPlayerId, arena, kitName, testDuel);
                    taskHolder[0].cancel();
                    return;
                }
                for (UUID participantId : session.getActivePlayers()) {
                    if (session.isTestingPlayer(participantId)) {
                        continue;
                    }
                    Player participant = Bukkit.getPlayer(participantId);
                    if (participant != null && participant.isOnline()) {
                        sendCountdownTitle(participant, remaining);
                    }
                }
                remaining--;
            }
        }, 0L, 20L);
    }

    private void sendToPlayers(List<Player> players, String messageKey, String... placeholders) {
        for (Player player : players) {
            messages.send(player, messageKey, placeholders);
        }
    }

    /**
     * In a free-for-all, any reason except "force" or "cancelled" eliminates just this player.
     * Otherwise the player returned by session.other is declared winner over the whole session,
     * and nothing happens if that value is null.
     */
    public void endDuel(UUID playerId, String reason) {
        DuelSession session = sessionsByPlayer.get(playerId);
        if (session == null) {
            return;
        }

        if (session.isFreeForAll() && !reason.equalsIgnoreCase("force") && !reason.equalsIgnoreCase("cancelled")) {
            eliminateDuelPlayer(session, playerId, reason);
            return;
        }

        UUID otherId = session.other(playerId);
        if (otherId != null) {
            endDuel(session, otherId, reason);
        }
    }

    /**
     * Closes a session with winnerId as winner, or with no winner when it is null. Losers are
     * every participant except the winner and the simulated opponent. After cleanup it sends
     * results, updates stats, elo and rematch offers, and schedules end command hooks.
     */
    public void endDuel(DuelSession session, UUID winnerId, String reason) {
        List<UUID> players = session.getPlayers();
        List<UUID> losers = players.stream()
            .filter(id -> !id.equals(winnerId) && !session.isTestingPlayer(id))
            .toList();

        // Remove every player from session state before restoring or messaging them.
        for (UUID participantId : players) {
            // The two-argument remove leaves a player alone who is already mapped to another
            // session. Removing first makes isInDuel false for any code reached from the restore
            // or the messages.
            sessionsByPlayer.remove(participantId, session);
        }

        boolean restoreOnEnd = plugin.getConfig().getBoolean("duel.restore-inventory-on-end", true);
        Map<UUID, Player> onlinePlayers = new LinkedHashMap<>();
        for (UUID participantId : players) {
            Player participant = Bukkit.getPlayer(participantId);
            if (participant == null || !participant.isOnline()) {
                continue;
            }
            onlinePlayers.put(participantId, participant);
            participant.setInvulnerable(false);
            PlayerStateSnapshot snapshot = session.getSnapshot(participantId);
            // Players knocked out earlier were already restored by eliminateDuelPlayer.
            if (restoreOnEnd && snapshot != null && session.isActivePlayer(participantId)) {
                snapshot.restore(participant);
            }
        }

        // Restore the arena blocks, then send spectators of this match back.
        regionSnapshots.restore(session.getArena());
        // Spectators watching any participant of this session are sent back after the arena has
        // been reset.
        expelSpectators(session);

        Player winner = winnerId == null ? null : onlinePlayers.get(winnerId);
        // Placeholder winner names: "Nobody" when there is no winner and "TESTING" when the
        // simulated opponent won; otherwise the online name or a short UUID.
        String winnerName = winnerId == null ? "Nobody" : session.isTestingPlayer(winnerId)
            ? "TESTING"
            : playerName(winnerId);
        // A test duel reports only to its one real player. They are the winner when the winner id
        // matches their own, and otherwise lose to "TESTING".
        if (session.isTestDuel()) {
            Player testPlayer = onlinePlayers.get(session.getFirstPlayer());
            if (testPlayer != null) {
                String reasonLabel = reasonLabel(reason, winnerName, testPlayer.getName());
                if (winnerId != null && winnerId.equals(testPlayer.getUniqueId())) {
                    messages.send(testPlayer, "duel-ended-winner", "%winner%", testPlayer.getName(), "%loser%", "TESTING", "%reason%", reasonLabel);
                } else {
                    messages.send(testPlayer, "duel-ended-loser", "%winner%", "TESTING", "%loser%", testPlayer.getName(), "%reason%", reasonLabel);
                }
            }
        } else if (winnerId != null && !session.isTestingPlayer(winnerId)) {
            // Notify the winner and every loser.
            for (UUID loserId : losers) {
                // In a free-for-all with several losers, the winner gets one win message per loser
                // and one DuelEndEvent is fired for each loser.
                Player loser = onlinePlayers.get(loserId);
                String loserName = playerName(loserId);
                String reasonLabel = reasonLabel(reason, winnerName, loserName);
                if (winner != null) {
                    messages.send(winner, "duel-ended-winner", "%winner%", winnerName, "%loser%", loserName, "%reason%", reasonLabel);
                    showEndTitle(winner, winnerId, winnerName, loserName, reason);
                }
                if (loser != null) {
                    messages.send(loser, "duel-ended-loser", "%winner%", winnerName, "%loser%", loserName, "%reason%", reasonLabel);
                    playConfiguredSound(loser, "duel.sounds.lose");
                }
                Bukkit.getPluginManager().callEvent(new DuelEndEvent(winnerId, loserId, session.getKitName(), session.getArena().getName(), reason));
            }
        } else if (!session.isTestDuel() && winnerId != null) {
            UUID loserId = session.other(winnerId);
            String loserName = loserId == null ? "unknown" : playerName(loserId);
            String reasonLabel = reasonLabel(reason, winnerName, loserName);
            if (winner != null) {
                messages.send(winner, "duel-ended-winner", "%winner%", winnerName, "%loser%", loserName, "%reason%", reasonLabel);
            }
        }

        // With no winner, for example when the last two free-for-all players are gone at once,
        // everyone still online just gets a generic end message.
        if (winnerId == null) {
            for (Player participant : onlinePlayers.values()) {
                messages.send(participant, "duel-lobby-ended");
            }
        }

        if (winnerId != null) {
            for (Player participant : onlinePlayers.values()) {
                UUID participantId = participant.getUniqueId();
                // Titles go to each online non-winner, with the simulated opponent skipped.
                if (participantId.equals(winnerId) || session.isTestingPlayer(participantId)) {
                    continue;
                }
                showEndTitle(participant, winnerId, winnerName, playerName(participantId), reason);
            }
        }

        // playConfiguredSound accepts a null or offline winner, so no check is needed here.
        playConfiguredSound(winner, "duel.sounds.win");
        if (winner != null && winner.isOnline() && plugin.getConfig().getBoolean("duel.fireworks-on-win", true)) {
            spawnWinFirework(winner.getLocation());
        }

        Arena arena = session.getArena();
        String kitName = session.getKitName();
        // Stats, cooldowns and rematch offers apply only to real matches with a winner and at
        // least one loser.
        if (winnerId != null && !session.isTestDuel() && !losers.isEmpty()) {
            if (session.isFreeForAll()) {
                stats.recordFreeForAll(winnerId, losers, kitName, arena.getName(), reason,
                        session::getDamageDealt, session::getDamageTaken);
                // In a free-for-all every participant, the winner included, gets the post-match
                // cooldown.
                for (UUID playerId : players) {
                    applyPostMatchCooldown(playerId);
                }
            } else {
                // A non-free-for-all session has exactly one loser here, since the simulated
                // opponent exists only in test duels.
                UUID loserId = losers.get(0);
                DuelEloUtil.EloResult eloPreview = null;
                if (plugin.getConfig().getBoolean("duel.elo.enabled", true)
                    && plugin.getConfig().getBoolean("duel.elo.announce-change", true)) {
                    // The elo preview is taken before recordMatch stores the result, and it is
                    // only computed when both elo and its announcement are enabled.
                    eloPreview = stats.previewEloChange(winnerId, loserId);
                }
                stats.recordMatch(winnerId, loserId, kitName, arena.getName(), reason,
                        session.getDamageDealt(winnerId), session.getDamageTaken(winnerId),
                        session.getDamageDealt(loserId), session.getDamageTaken(loserId));
                storeRematchOffer(winnerId, loserId, kitName);
                applyPostMatchCooldown(winnerId, loserId);
                if (eloPreview != null) {
                    Player loser = onlinePlayers.get(loserId);
                    if (winner != null) {
                        messages.send(winner, "duel-elo-change", "%delta%", formatSigned(eloPreview.winnerDelta()), "%rating%", String.valueOf(eloPreview.winnerRating()));
                    }
                    if (loser != null) {
                        messages.send(loser, "duel-elo-change", "%delta%", formatSigned(eloPreview.loserDelta()), "%rating%", String.valueOf(eloPreview.loserRating()));
                    }
                }
            }
        }

        if (winnerId != null && !session.isTestingPlayer(winnerId)) {
            // For example, the default of 20 ticks runs the end hooks about one second after the
            // duel ends; 0 runs them at once.
            int endDelayTicks = Math.max(0, plugin.getConfig().getInt("duel.duel-end-command-delay-ticks", 20));
            for (UUID loserId : losers) {
                Player loser = onlinePlayers.get(loserId);
                String loserName = playerName(loserId);
                // One hook run per loser. The lambda captures the Player objects and names as they
                // are now, so a delayed run still uses these values even if the players have left
                // meanwhile.
                Runnable dispatchEndHooks = () -> runCommandList(
                    "duel.duel-end-command",
                    winner,
                    loser,
                    arena,
                    kitName,
                    reason,
                    winnerName,
                    loserName
                );
                if (endDelayTicks > 0) {
                    Bukkit.getScheduler().runTaskLater(plugin, dispatchEndHooks, endDelayTicks);
                } else {
                    dispatchEndHooks.run();
                }
            }
        }
    }

    /**
     * Removes one free-for-all player. A false return from removeActivePlayer means they were
     * already out, which makes repeated death or quit events harmless. The eliminated player is
     * restored at once, then the session ends if one or no player remains.
     */
    private void eliminateDuelPlayer(DuelSession session, UUID playerId, String reason) {
        if (!session.removeActivePlayer(playerId)) {
            return;
        }
        sessionsByPlayer.remove(playerId, session);
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            player.setInvulnerable(false);
            PlayerStateSnapshot snapshot = session.getSnapshot(playerId);
            if (snapshot != null && plugin.getConfig().getBoolean("duel.restore-inventory-on-end", true)) {
                snapshot.restore(player);
            }
            messages.send(player, "duel-ffa-eliminated", "%reason%", reason);
        }
        UUID lastPlayer = session.getLastActivePlayer();
        // A single survivor becomes the winner. An empty active set ends the session with no
        // winner, and otherwise the survivors are told who was eliminated.
        if (lastPlayer != null) {
            endDuel(session, lastPlayer, reason);
        } else if (session.getActivePlayers().isEmpty()) {
            endDuel(session, null, reason);
        } else {
            for (UUID activeId : session.getActivePlayers()) {
                Player activePlayer = Bukkit.getPlayer(activeId);
                if (activePlayer != null && activePlayer.isOnline()) {
                    messages.send(activePlayer, "duel-ffa-player-eliminated", "%player%", playerName(playerId));
                }
            }
        }
    }

    /**
     * The title stays 40 ticks and fades out over 12. The subtitle names the opponent from the
     * viewer's side: the loser for the winner and the winner for everyone else.
     */
    private void showEndTitle(Player player, UUID winnerId, String winnerName, String loserName, String reason) {
        boolean viewerWon = player.getUniqueId().equals(winnerId);
        String titleKey = viewerWon ? "duel-end-title-self-win" : "duel-end-title-other-win";
        String subtitleKey = endSubtitleKey(viewerWon, reason);
        String titleText = messages.plainKey(player, titleKey, "%player%", winnerName);
        String subtitleText = messages.plainKey(player, subtitleKey, "%player%", viewerWon ? loserName : winnerName);
        player.sendTitle(colorize(titleText), colorize(subtitleText), 0, 40, 12);
    }

    /**
     * Damage counts only when attacker and victim are in the very same session object; zero or
     * negative amounts and null ids are ignored.
     */
    public void recordCombatDamage(UUID attackerId, UUID victimId, double damage) {
        if (attackerId == null || victimId == null || damage <= 0) {
            return;
        }
        DuelSession attackerSession = sessionsByPlayer.get(attackerId);
        DuelSession victimSession = sessionsByPlayer.get(victimId);
        if (attackerSession == null || victimSession == null || attackerSession != victimSession) {
            return;
        }
        attackerSession.recordDamage(attackerId, victimId, damage);
    }

    /**
     * A hosted lobby is checked first, and naming any of its invitees cancels the whole lobby.
     * Otherwise the single outgoing request is cancelled only if its target name matches, compared
     * case-insensitively.
     */
    public boolean cancelOutgoingRequest(Player requester, String targetName) {
        DuelLobby lobby = lobbiesByHost.get(requester.getUniqueId());
        if (lobby != null) {
            boolean invitedTarget = lobby.getInvites().values().stream()
                .anyMatch(invite -> invite.playerName().equalsIgnoreCase(targetName));
            if (invitedTarget) {
                removeDuelLobby(lobby);
                messages.send(requester, "cancelled-request", "%player%", targetName);
                return true;
            }
        }
        DuelRequest request = requestsByRequester.get(requester.getUniqueId());
        if (request == null) {
            messages.send(requester, "cancel-no-active-request");
            return false;
        }
        if (targetName == null || !request.getTargetName().equalsIgnoreCase(targetName)) {
            messages.send(requester, "cancel-request-mismatch", "%player%", targetName == null ? "unknown" : targetName);
            return false;
        }
        removeRequestByTarget(request.getTarget());
        if (request.getExpirationTask() != null) {
            request.getExpirationTask().cancel();
        }
        messages.send(requester, "cancelled-request", "%player%", request.getTargetName());
        Player target = Bukkit.getPlayer(request.getTarget());
        if (target != null && target.isOnline()) {
            messages.send(target, "cancelled-request-target", "%player%", requester.getName());
        }
        return true;
    }

    /**
     * Handles a disconnect in three parts: a hosted lobby is dissolved; a pending invite is marked
     * offline, which may let that lobby start; and a running duel ends with reason "quit" when
     * behavior.end-match-on-quit is on. Spectate and pending input entries are dropped without
     * teleporting, since the player is gone.
     */
    public void handleQuit(Player player) {
        DuelLobby hostLobby = lobbiesByHost.get(player.getUniqueId());
        if (hostLobby != null) {
            removeDuelLobby(hostLobby);
        }
        DuelLobby inviteLobby = lobbiesByInvitee.get(player.getUniqueId());
        if (inviteLobby != null) {
            inviteLobby.markOffline(player.getUniqueId());
            Player host = Bukkit.getPlayer(inviteLobby.getHostId());
            if (host != null && host.isOnline()) {
                messages.send(host, "duel-lobby-player-response", "%player%", player.getName(), "%status%", "Denied (offline)");
            }
            refreshDuelLobby(inviteLobby);
            if (!inviteLobby.hasPendingInvites()) {
                startDuelLobby(inviteLobby, false);
            }
        }
        if (!isInDuel(player.getUniqueId())) {
            spectatingPlayers.remove(player.getUniqueId());
            pendingSettingInputs.remove(player.getUniqueId());
            return;
        }
        if (plugin.getConfig().getBoolean("behavior.end-match-on-quit", true)) {
            endDuel(player.getUniqueId(), "quit");
        }
        spectatingPlayers.remove(player.getUniqueId());
        pendingSettingInputs.remove(player.getUniqueId());
    }

    /**
     * Both death and lethal-damage handling end the duel with reason "death", which eliminates in
     * a free-for-all and hands the win to the opponent otherwise.
     */
    public void handleDeath(Player player) {
        DuelSession session = getSession(player.getUniqueId());
        if (session == null) {
            return;
        }
        endDuel(player.getUniqueId(), "death");
    }

    public void handleLethalDamage(Player player) {
        DuelSession session = getSession(player.getUniqueId());
        if (session == null) {
            return;
        }
        endDuel(player.getUniqueId(), "death");
    }

    /**
     * At least three rows. Every entry and button slot is excluded from filler so that a slot
     * moved in the config does not end up under a filler pane.
     */
    public void openSettingsMenu(Player player) {
        int size = Math.max(27, menus.integer("menus.settings.size", plugin.getConfig().getInt("menus.settings-menu-size", 54)));
        Inventory inventory = Bukkit.createInventory(new SettingsMenuHolder(), size,
            menus.colored("menus.settings.title", "&8Duels Settings"));
        SettingsMenuHolder holder = (SettingsMenuHolder) inventory.getHolder();
        if (holder != null) {
            holder.setInventory(inventory);
        }
        populateSettingsMenu(inventory);
        if (menus.bool("menus.settings.filler.enabled", menus.bool("menus.filler.enabled", true))) {
            fillEmptyWithFiller(inventory, 0, size, "menus.settings.filler",
                menus.integer("menus.settings.entries.clear-inventory.slot", 10),
                menus.integer("menus.settings.entries.end-on-quit.slot", 12),
                menus.integer("menus.settings.entries.end-on-death.slot", 14),
                menus.integer("menus.settings.entries.hide-scoreboard.slot", 16),
                menus.integer("menus.settings.entries.request-timeout.slot", 28),
                menus.integer("menus.settings.entries.countdown.slot", 30),
                menus.integer("menus.settings.entries.arena-mode.slot", 32),
                menus.integer("menus.settings.entries.reload.slot", 34),
                menus.integer("menus.settings.entries.info.slot", 40),
                menus.integer("menus.settings.buttons.close.slot", 49));
        }
        player.openInventory(inventory);
    }

    /**
     * The inventory is cleared first so that repopulating an open menu does not leave items at
     * slots moved in the config.
     */
    public void populateSettingsMenu(Inventory inventory) {
        // Entry slots, materials and texts can be overridden in the menu config.
        inventory.clear();
        inventory.setItem(menus.integer("menus.settings.entries.clear-inventory.slot", 10),
            toggleSettingItem("menus.settings.entries.clear-inventory", "duel.clear-inventory-before-duel", Material.LIME_DYE, Material.GRAY_DYE,
                "&aClear inventory before duel", "&7Status: &aEnabled\n&7Click to disable this setting.",
                "&cClear inventory before duel", "&7Status: &cDisabled\n&7Click to enable this setting."));
        inventory.setItem(menus.integer("menus.settings.entries.end-on-quit.slot", 12),
            toggleSettingItem("menus.settings.entries.end-on-quit", "behavior.end-match-on-quit", Material.LIME_DYE, Material.GRAY_DYE,
                "&aEnd match on quit", "&7Status: &aEnabled\n&7Click to disable this setting.",
                "&cEnd match on quit", "&7Status: &cDisabled\n&7Click to enable this setting."));
        inventory.setItem(menus.integer("menus.settings.entries.end-on-death.slot", 14),
            toggleSettingItem("menus.settings.entries.end-on-death", "behavior.end-match-on-lethal-damage", Material.LIME_DYE, Material.GRAY_DYE,
                "&aEnd match on lethal damage", "&7Status: &aEnabled\n&7Click to disable this setting.",
                "&cEnd match on lethal damage", "&7Status: &cDisabled\n&7Click to enable this setting."));
        inventory.setItem(menus.integer("menus.settings.entries.hide-scoreboard.slot", 16),
            toggleSettingItem("menus.settings.entries.hide-scoreboard", "duel.keep-scoreboard-hidden", Material.LIME_DYE, Material.GRAY_DYE,
                "&aKeep scoreboard hidden", "&7Status: &aEnabled\n&7Click to disable this setting.",
                "&cKeep scoreboard hidden", "&7Status: &cDisabled\n&7Click to enable this setting."));

        inventory.setItem(menus.integer("menus.settings.entries.request-timeout.slot", 28),
            menus.item("menus.settings.entries.request-timeout", Material.CLOCK,
                "&eRequest timeout", "&7Current: &f%value% seconds",
                "%value%", String.valueOf(plugin.getConfig().getInt("duel.request-timeout-seconds", 60))));
        inventory.setItem(menus.integer("menus.settings.entries.countdown.slot", 30),
            menus.item("menus.settings.entries.countdown", Material.REDSTONE,
                "&eCountdown length", "&7Current: &f%value% seconds",
                "%value%", String.valueOf(plugin.getConfig().getInt("duel.countdown-seconds", 5))));
        inventory.setItem(menus.integer("menus.settings.entries.arena-mode.slot", 32),
            menus.item("menus.settings.entries.arena-mode", Material.COMPASS,
                "&eArena selection mode", "&7Current: &f%mode%",
                "%mode%", arenaSelectionLabel()));
        inventory.setItem(menus.integer("menus.settings.entries.reload.slot", 34),
            menus.item("menus.settings.entries.reload", Material.BOOK,
                "&aReload configs", "&7Reload config.yml, messages.yml, menu.yml, arenas.yml and kits.yml"));
        inventory.setItem(menus.integer("menus.settings.entries.info.slot", 40),
            menus.item("menus.settings.entries.info", Material.SUNFLOWER,
                "&bArenas and kits", "&7Open a browser of all arenas and kits."));
        inventory.setItem(menus.integer("menus.settings.buttons.close.slot", 49),
            menus.item("menus.settings.buttons.close", Material.BARRIER, "&cClose", "&7Close this menu"));
    }

    /**
     * Each slot is read from the menu config on every click and must use the same defaults as
     * populateSettingsMenu. Toggle, mode and reload actions fall through to reopen the menu with
     * fresh values, while the other actions return early.
     */
    public void handleSettingsClick(Player player, int slot) {
        if (slot == menus.integer("menus.settings.entries.clear-inventory.slot", 10)) {
            boolean enabled = toggleBoolean("duel.clear-inventory-before-duel");
            messages.send(player, "settings-toggle-updated", "%setting%", "Clear inventory before duel", "%state%", enabled ? "Enabled" : "Disabled");
        } else if (slot == menus.integer("menus.settings.entries.end-on-quit.slot", 12)) {
            boolean enabled = toggleBoolean("behavior.end-match-on-quit");
            messages.send(player, "settings-toggle-updated", "%setting%", "End match on quit", "%state%", enabled ? "Enabled" : "Disabled");
        } else if (slot == menus.integer("menus.settings.entries.end-on-death.slot", 14)) {
            boolean enabled = toggleBoolean("behavior.end-match-on-lethal-damage");
            messages.send(player, "settings-toggle-updated", "%setting%", "End match on lethal damage", "%state%", enabled ? "Enabled" : "Disabled");
        } else if (slot == menus.integer("menus.settings.entries.hide-scoreboard.slot", 16)) {
            boolean enabled = toggleBoolean("duel.keep-scoreboard-hidden");
            messages.send(player, "settings-toggle-updated", "%setting%", "Keep scoreboard hidden", "%state%", enabled ? "Enabled" : "Disabled");
        } else if (slot == menus.integer("menus.settings.entries.request-timeout.slot", 28)) {
            beginSettingInput(player, SettingInputTarget.REQUEST_TIMEOUT);
            return;
        } else if (slot == menus.integer("menus.settings.entries.countdown.slot", 30)) {
            beginSettingInput(player, SettingInputTarget.COUNTDOWN);
            return;
        } else if (slot == menus.integer("menus.settings.entries.arena-mode.slot", 32)) {
            String mode = cycleArenaSelection();
            messages.send(player, "settings-arena-mode-updated", "%mode%", mode);
        } else if (slot == menus.integer("menus.settings.entries.reload.slot", 34)) {
            // Reloads every config and data file, then sends a note that some settings need a
            // restart.
            reloadAll();
            messages.send(player, "restart-required-settings-note");
        } else if (slot == menus.integer("menus.settings.entries.info.slot", 40)) {
            openArenaOverviewMenu(player, 0);
            return;
        } else if (slot == menus.integer("menus.settings.buttons.close.slot", 49)) {
            player.closeInventory();
            return;
        } else {
            return;
        }
        openSettingsMenu(player);
    }

    /**
     * Lists arenas first, then kits. The page count uses at least one entry, so an empty list
     * still gives one page. For example, 50 entries at size 54 give 45 per page and 2 pages.
     */
    public void openArenaOverviewMenu(Player player, int page) {
        List<ItemStack> entries = buildOverviewEntries();
        int size = Math.max(27, menus.integer("menus.overview.size", 54));
        int usableSlots = Math.min(size, 45);
        int totalPages = Math.max(1, (int) Math.ceil(Math.max(1, entries.size()) / (double) usableSlots));
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        Inventory inventory = Bukkit.createInventory(
            new OverviewMenuHolder(safePage),
            size,
            menus.colored("menus.overview.title", "&8Arenas & Kits")
        );
        OverviewMenuHolder holder = (OverviewMenuHolder) inventory.getHolder();
        if (holder != null) {
            holder.setInventory(inventory);
        }
        int start = safePage * usableSlots;
        for (int index = 0; index < usableSlots && start + index < entries.size(); index++) {
            inventory.setItem(index, entries.get(start + index));
        }
        if (safePage > 0) {
            inventory.setItem(menus.integer("menus.overview.buttons.previous-page.slot", 45),
                menus.item("menus.overview.buttons.previous-page", Material.ARROW, "&ePrevious Page", "&7Go to the previous page."));
        }
        if (safePage + 1 < totalPages) {
            inventory.setItem(menus.integer("menus.overview.buttons.next-page.slot", 53),
                menus.item("menus.overview.buttons.next-page", Material.ARROW, "&eNext Page", "&7Go to the next page."));
        }
        inventory.setItem(menus.integer("menus.overview.buttons.back.slot", 48),
            menus.item("menus.overview.buttons.back", Material.OAK_DOOR, "&eBack", "&7Back to settings"));
        inventory.setItem(menus.integer("menus.overview.buttons.close.slot", 49),
            menus.item("menus.overview.buttons.close", Material.BARRIER, "&cClose", "&7Close this browser."));
        if (menus.bool("menus.overview.filler.enabled", menus.bool("menus.filler.enabled", true))) {
            fillEmptyWithFiller(inventory, 0, size, "menus.overview.filler",
                menus.integer("menus.overview.buttons.previous-page.slot", 45),
                menus.integer("menus.overview.buttons.next-page.slot", 53),
                menus.integer("menus.overview.buttons.back.slot", 48),
                menus.integer("menus.overview.buttons.close.slot", 49));
        }
        player.openInventory(inventory);
    }

    /**
     * Navigation slots are checked first. Any other slot maps to page * usableSlots + slot. For
     * example, page 1, slot 3 with 45 slots gives index 48. Because arenas come first in the
     * entries, only indexes below the arena count act; kit entries and filler are ignored.
     */
    public void handleOverviewClick(Player player, int slot, int page) {
        int previousSlot = menus.integer("menus.overview.buttons.previous-page.slot", 45);
        int nextSlot = menus.integer("menus.overview.buttons.next-page.slot", 53);
        int backSlot = menus.integer("menus.overview.buttons.back.slot", 48);
        int closeSlot = menus.integer("menus.overview.buttons.close.slot", 49);
        if (slot == previousSlot) {
            openArenaOverviewMenu(player, page - 1);
            return;
        }
        if (slot == nextSlot) {
            openArenaOverviewMenu(player, page + 1);
            return;
        }
        if (slot == backSlot) {
            openSettingsMenu(player);
            return;
        }
        if (slot == closeSlot) {
            player.closeInventory();
            return;
        }

        // Must match the usableSlots computed in openArenaOverviewMenu, or clicks would resolve to
        // the wrong arena.
        int usableSlots = Math.min(Math.max(27, menus.integer("menus.overview.size", 54)), 45);
        int arenaIndex = page * usableSlots + slot;
        List<Arena> arenas = new ArrayList<>(arenaManager.getArenas());
        if (slot >= usableSlots || arenaIndex < 0 || arenaIndex >= arenas.size()) {
            return;
        }

        Arena arena = arenas.get(arenaIndex);
        if (!arena.hasRegion()) {
            messages.send(player, "arena-region-corners-missing", "%arena%", arena.getName());
        } else {
            // Toggles region restore and saves the arena file right away. Arenas missing a region
            // corner only get a message.
            boolean enabled = !arena.isRegionRestoreEnabled();
            arena.setRegionRestoreEnabled(enabled);
            arenaManager.save();
            messages.send(player, "settings-toggle-updated",
                "%setting%", "Region restore for " + arena.getName(),
                "%state%", enabled ? "Enabled" : "Disabled");
        }
        openArenaOverviewMenu(player, page);
    }

    /**
     * The main config is reloaded before messages, menus, arenas and kits.
     */
    public void reloadAll() {
        plugin.reloadConfig();
        messages.reload();
        menus.reload();
        arenaManager.load();
        kitManager.load();
    }

    /**
     * A missing key counts as true, so the first toggle of an unset option writes false.
     */
    private boolean toggleBoolean(String path) {
        boolean updated = !plugin.getConfig().getBoolean(path, true);
        plugin.getConfig().set(path, updated);
        plugin.saveConfig();
        return updated;
    }

    /**
     * Cycles random, then round-robin, then first-ready, then random again; any unknown value
     * resets to random. The returned label is read back from the config just written.
     */
    private String cycleArenaSelection() {
        String current = plugin.getConfig().getString("duel.arena-selection", "random");
        String next = switch (current == null ? "random" : current.toLowerCase()) {
            case "random" -> "round-robin";
            case "round-robin" -> "first-ready";
            default -> "random";
        };
        plugin.getConfig().set("duel.arena-selection", next);
        plugin.saveConfig();
        return arenaSelectionLabel();
    }

    /**
     * Teleports to a copy of the spawn, and skips the teleport when the spawn or its world is
     * missing.
     */
    private void teleportForDuel(Player player, Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        player.teleport(location.clone());
    }

    private void setFullHealth(Player player) {
        player.setHealth(20.0);
    }

    public Collection<DuelRequest> getRequests() {
        return Collections.unmodifiableCollection(requestsByTarget.values());
    }

    /**
     * Runs from the scheduled task. A null result means the request was already accepted, denied
     * or cancelled, so nobody is messaged.
     */
    private void expireRequest(UUID targetId) {
        DuelRequest request = removeRequestByTarget(targetId);
        if (request == null) {
            return;
        }

        Player challenger = Bukkit.getPlayer(request.getRequester());
        Player target = Bukkit.getPlayer(targetId);
        if (challenger != null && challenger.isOnline()) {
            messages.send(challenger, "challenge-expired");
        }
        if (target != null && target.isOnline()) {
            messages.send(target, "challenge-expired-target");
        }
    }

    /**
     * Cancels and drops any incoming request the target had and any outgoing request the requester
     * had, then indexes the new request under both players.
     */
    private void storeRequest(DuelRequest request) {
        DuelRequest previousIncoming = removeRequestByTarget(request.getTarget());
        if (previousIncoming != null && previousIncoming.getExpirationTask() != null) {
            previousIncoming.getExpirationTask().cancel();
        }
        DuelRequest previousOutgoing = requestsByRequester.remove(request.getRequester());
        requestsByTarget.values().remove(previousOutgoing);
        if (previousOutgoing != null && previousOutgoing.getExpirationTask() != null) {
            previousOutgoing.getExpirationTask().cancel();
        }
        requestsByTarget.put(request.getTarget(), request);
        requestsByRequester.put(request.getRequester(), request);
    }

    /**
     * Keeps both indexes in step but leaves the expiry task running; callers that need it stopped
     * cancel it themselves.
     */
    private DuelRequest removeRequestByTarget(UUID targetId) {
        DuelRequest request = requestsByTarget.remove(targetId);
        if (request != null) {
            requestsByRequester.remove(request.getRequester());
        }
        return request;
    }

    private String state(boolean enabled) {
        return enabled ? "&aEnabled" : "&cDisabled";
    }

    /**
     * Reads the item from path plus ".enabled" or ".disabled", so each state can have its own
     * look. %state% and %status% carry colored text while %state_word% is plain lowercase.
     */
    private ItemStack toggleSettingItem(String path, String configPath, Material enabledMaterial, Material disabledMaterial,
                                        String enabledName, String enabledLore, String disabledName, String disabledLore) {
        boolean enabled = plugin.getConfig().getBoolean(configPath, true);
        String variantPath = path + (enabled ? ".enabled" : ".disabled");
        String status = state(enabled);
        String statusWord = enabled ? "enabled" : "disabled";
        return menus.item(
            variantPath,
            enabled ? enabledMaterial : disabledMaterial,
            enabled ? enabledName : disabledName,
            enabled ? enabledLore : disabledLore,
            "%state%", status,
            "%status%", status,
            "%state_word%", statusWord
        );
    }

    /**
     * Tags the item with the kit name for the click handler. A null kit gives an untagged plain
     * sword.
     */
    private ItemStack kitPreviewItem(DuelKit kit) {
        ItemStack item = kit == null ? new ItemStack(Material.DIAMOND_SWORD) : kit.getPreviewIcon();
        ItemMeta meta = item.getItemMeta();
        if (meta != null && kit != null) {
            meta.setDisplayName(colorize("&f" + kit.getName()));
            meta.setLore(List.of(colorize("&7Click to challenge with this kit.")));
            meta.getPersistentDataContainer().set(kitNameKey, PersistentDataType.STRING, kit.getName());
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack button(Material material, String name, String lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(colorize(name));
            meta.setLore(List.of(colorize(lore)));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Material and name come from the menu's own filler section, then the global filler section,
     * then a gray pane named with a single space.
     */
    private ItemStack createFiller(String pathPrefix) {
        Material material = menus.material(pathPrefix + ".material", menus.material("menus.filler.material", Material.GRAY_STAINED_GLASS_PANE));
        ItemStack filler = new ItemStack(material);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(colorize(menus.string(pathPrefix + ".name", menus.string("menus.filler.name", " "))));
            filler.setItemMeta(meta);
        }
        return filler;
    }

    /**
     * Only slots that are null get filler, in the range from startInclusive up to size; excluded
     * slots stay empty. Each slot gets its own new filler item.
     */
    private void fillEmptyWithFiller(Inventory inventory, int startInclusive, int size, String fillerPath, int... excludedSlots) {
        Set<Integer> excluded = Arrays.stream(excludedSlots).boxed().collect(Collectors.toSet());
        for (int index = startInclusive; index < size; index++) {
            if (excluded.contains(index)) {
                continue;
            }
            if (inventory.getItem(index) == null) {
                inventory.setItem(index, createFiller(fillerPath));
            }
        }
    }

    public NamespacedKey getKitNameKey() {
        return kitNameKey;
    }

    public NamespacedKey getArenaNameKey() {
        return arenaNameKey;
    }

    public NamespacedKey getRandomArenaKey() {
        return randomArenaKey;
    }

    /**
     * These slot helpers use the same config paths and defaults as openArenaSelection, so click
     * handling agrees with the menu layout.
     */
    public int arenaSelectionPreviousSlot(int size) {
        return menus.integer("menus.arena-selection.buttons.previous-page.slot", size - 9);
    }

    public int arenaSelectionNextSlot(int size) {
        return menus.integer("menus.arena-selection.buttons.next-page.slot", size - 1);
    }

    public int arenaSelectionRandomSlot(int size) {
        return menus.integer("menus.arena-selection.buttons.random.slot", size - 5);
    }

    public int arenaSelectionCancelSlot(int size) {
        return menus.integer("menus.arena-selection.buttons.cancel.slot", size - 6);
    }

    public boolean hasAvailableArena() {
        return hasAvailableArena(false);
    }

    private boolean hasAvailableArena(Player player) {
        return hasAvailableArena(hasDuelAdminAccess(player));
    }

    /**
     * First requires at least one arena that is ready and allowed. If
     * duel.block-duels-when-arenas-busy is false, busy arenas do not block new requests; otherwise
     * a free two-player arena is needed.
     */
    private boolean hasAvailableArena(boolean includeDisabled) {
        if (arenaManager.getArenas().stream().noneMatch(arena -> arena.isReady() && (includeDisabled || !arena.isDisabled()))) {
            return false;
        }
        if (!plugin.getConfig().getBoolean("duel.block-duels-when-arenas-busy", true)) {
            return true;
        }
        return !freeArenas(includeDisabled).isEmpty();
    }

    /**
     * Counts enabled, ready, unoccupied two-player arenas. The busy count is every other arena, so
     * disabled and unready ones count as busy. For example, 5 arenas with 1 disabled and 2 in use
     * give 2 free and 3 busy.
     */
    public int getFreeArenaCount() {
        return freeArenas().size();
    }

    public int getBusyArenaCount() {
        return Math.max(0, arenaManager.getArenas().size() - getFreeArenaCount());
    }

    public int getTotalArenaCount() {
        return arenaManager.getArenas().size();
    }

    /**
     * Distinct sessions, since several players share one session object.
     */
    public int getActiveDuelCount() {
        return new LinkedHashSet<>(sessionsByPlayer.values()).size();
    }

    public int getDuelingUserCount() {
        return sessionsByPlayer.size();
    }

    /**
     * One-on-one requests plus each lobby invite still marked pending.
     */
    public int getPendingRequestCount() {
        return requestsByTarget.size() + (int) duelLobbies.values().stream()
            .mapToLong(lobby -> lobby.getInvites().values().stream()
                .filter(invite -> invite.status() == DuelLobby.Status.PENDING)
                .count())
            .sum();
    }

    public int getSpectatorCount() {
        return spectatingPlayers.size();
    }

    /**
     * Returns an immutable snapshot of the distinct sessions in the order they were first
     * registered.
     */
    public List<DuelSession> getActiveSessions() {
        return List.copyOf(new LinkedHashSet<>(sessionsByPlayer.values()));
    }

    /**
     * These kit menu slot helpers use the same config paths and defaults as the menu builder, so
     * click positions line up.
     */
    public int kitSelectionPreviousSlot(int size) {
        return menus.integer("menus.kit-selection.buttons.previous-page.slot", size - 9);
    }

    public int kitSelectionNextSlot(int size) {
        return menus.integer("menus.kit-selection.buttons.next-page.slot", size - 1);
    }

    public int kitSelectionCancelSlot(int size) {
        return menus.integer("menus.kit-selection.buttons.cancel.slot", size - 5);
    }

    public int kitViewCloseSlot() {
        return menus.integer("menus.kit-view.buttons.close.slot", 45);
    }

    public boolean isAwaitingSettingInput(UUID playerId) {
        return pendingSettingInputs.containsKey(playerId);
    }

    /**
     * The pending entry is removed first, and an invalid value registers it again through
     * beginSettingInput, so the player is asked once more. "cancel" in any case stops input. The
     * request timeout accepts 1 to 3600 seconds and the countdown 0 to 60.
     */
    public void handleSettingChatInput(Player player, String input) {
        SettingInputTarget target = pendingSettingInputs.remove(player.getUniqueId());
        if (target == null) {
            return;
        }
        String trimmed = input == null ? "" : input.trim();
        if (trimmed.equalsIgnoreCase("cancel")) {
            messages.send(player, "settings-input-cancelled");
            openSettingsMenu(player);
            return;
        }
        int value;
        try {
            value = Integer.parseInt(trimmed);
        } catch (NumberFormatException exception) {
            messages.send(player, "settings-input-invalid", "%value%", trimmed);
            beginSettingInput(player, target);
            return;
        }
        if (target == SettingInputTarget.REQUEST_TIMEOUT) {
            if (value < 1 || value > 3600) {
                messages.send(player, "settings-input-range-timeout");
                beginSettingInput(player, target);
                return;
            }
            plugin.getConfig().set("duel.request-timeout-seconds", value);
            plugin.saveConfig();
            messages.send(player, "settings-input-saved-timeout", "%value%", String.valueOf(value));
            openSettingsMenu(player);
            return;
        }
        if (value < 0 || value > 60) {
            messages.send(player, "settings-input-range-countdown");
            beginSettingInput(player, target);
            return;
        }
        plugin.getConfig().set("duel.countdown-seconds", value);
        plugin.saveConfig();
        messages.send(player, "settings-input-saved-countdown", "%value%", String.valueOf(value));
        openSettingsMenu(player);
    }

    /**
     * The menu is closed so the player can type into chat, and the prompt shows the currently
     * configured value.
     */
    private void beginSettingInput(Player player, SettingInputTarget target) {
        pendingSettingInputs.put(player.getUniqueId(), target);
        player.closeInventory();
        if (target == SettingInputTarget.REQUEST_TIMEOUT) {
            messages.send(player, "settings-input-prompt-timeout", "%current%",
                String.valueOf(plugin.getConfig().getInt("duel.request-timeout-seconds", 60)));
        } else {
            messages.send(player, "settings-input-prompt-countdown", "%current%",
                String.valueOf(plugin.getConfig().getInt("duel.countdown-seconds", 5)));
        }
    }

    private Arena chooseArena() {
        return chooseArena(freeArenas());
    }

    /**
     * Picks from the given list with the configured mode. The round-robin cursor is advanced with
     * the size of this particular list, which can change between calls as arenas become busy.
     */
    private Arena chooseArena(List<Arena> arenas) {
        if (arenas.isEmpty()) {
            return null;
        }
        String selection = plugin.getConfig().getString("duel.arena-selection", "random");
        Arena selected = ArenaSelectionUtil.pickArena(arenas, selection, arenaSelectionIndex, random);
        if (selected != null && "round-robin".equalsIgnoreCase(selection)) {
            arenaSelectionIndex = ArenaSelectionUtil.nextRoundRobinIndex(arenaSelectionIndex, arenas.size());
        }
        return selected;
    }

    /**
     * Maps the stored mode to a display label, with anything unknown shown as Random.
     */
    private String arenaSelectionLabel() {
        String selection = plugin.getConfig().getString("duel.arena-selection", "random");
        if (selection == null) {
            return "Random";
        }
        return switch (selection.toLowerCase()) {
            case "round-robin" -> "Round Robin";
            case "first-ready" -> "First Ready";
            default -> "Random";
        };
    }

    /**
     * Arenas must stay ahead of kits, because handleOverviewClick maps slot indexes straight onto
     * the arena list.
     */
    private List<ItemStack> buildOverviewEntries() {
        ArrayList<ItemStack> entries = new ArrayList<>();
        for (Arena arena : arenaManager.getArenas()) {
            entries.add(createArenaItem(arena));
        }
        for (String kitName : kitManager.getKitNames()) {
            DuelKit kit = kitManager.getKit(kitName);
            if (kit == null) {
                continue;
            }
            entries.add(createKitItem(kit));
        }
        if (entries.isEmpty()) {
            ItemStack empty = new ItemStack(Material.BARRIER);
            ItemMeta meta = empty.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(colorize("&cNo arenas or kits found"));
                meta.setLore(List.of(colorize("&7Create arenas and kits to populate this browser.")));
                empty.setItemMeta(meta);
            }
            entries.add(empty);
        }
        return entries;
    }

    private ItemStack createArenaItem(Arena arena) {
        // Overview items expose editable material, names, and lore for arenas.
        Material material = menus.material("menus.overview.arena-item.material", Material.PAPER);
        // The two region lines are appended after the configurable lore on every arena item, so
        // the toggle hint cannot be configured away.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(menus.colored("menus.overview.arena-item.name", "&a%arena%",
                "%arena%", arena.getName()));
            List<String> lore = new ArrayList<>(menus.lore("menus.overview.arena-item.lore", "",
                "%world%", arena.getWorldName() == null ? "unset" : arena.getWorldName(),
                "%status%", arena.isReady() ? "ready" : "not ready",
                "%spawn1%", formatLocation(arena.getSpawnOne()),
                "%spawn2%", formatLocation(arena.getSpawnTwo())));
            lore.add(colorize("&7Region reset: " + (arena.isRegionRestoreEnabled() ? "&aEnabled" : "&cDisabled")));
            lore.add(colorize(arena.hasRegion() ? "&eClick to toggle region reset."
                : "&cSet both region corners to enable reset."));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Shows how many storage slots of the kit hold a real, non-air item. A kit without a preview
     * icon falls back to the configured material.
     */
    private ItemStack createKitItem(DuelKit kit) {
        ItemStack item = kit.getPreviewIcon();
        if (item == null) {
            item = new ItemStack(menus.material("menus.overview.kit-item.material", Material.DIAMOND_SWORD));
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            int count = 0;
            for (ItemStack stack : kit.getStorageContents()) {
                if (stack != null && stack.getType() != Material.AIR) {
                    count++;
                }
            }
            meta.setDisplayName(menus.colored("menus.overview.kit-item.name", "&b%kit%",
                "%kit%", kit.getName()));
            meta.setLore(menus.lore("menus.overview.kit-item.lore", "",
                "%kit%", kit.getName(),
                "%preview%", item.getType().name(),
                "%count%", String.valueOf(count)));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * For example, a location in world "world" at block 10, 64, -5 gives "world @ 10, 64, -5"; a
     * missing location or world gives "unset".
     */
    private String formatLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return "unset";
        }
        return location.getWorld().getName() + " @ " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }

    private enum SettingInputTarget {
        REQUEST_TIMEOUT,
        COUNTDOWN
    }

    private List<Arena> freeArenas() {
        return freeArenas(false, 2);
    }

    private List<Arena> freeArenas(boolean includeDisabled) {
        return freeArenas(includeDisabled, 2);
    }

    /**
     * Arena names are compared in lower case, so session and lobby reservations block an arena
     * whatever its name's case. An arena qualifies only when it is ready for requiredPlayers,
     * enabled or allowed, and not reserved.
     */
    private List<Arena> freeArenas(boolean includeDisabled, int requiredPlayers) {
        Set<String> occupied = sessionsByPlayer.values().stream()
            .map(session -> session.getArena().getName().toLowerCase())
            .collect(Collectors.toSet());
        occupied.addAll(duelLobbies.values().stream()
            .map(lobby -> lobby.getArenaName().toLowerCase())
            .collect(Collectors.toSet()));
        return arenaManager.getArenas().stream()
            .filter(arena -> arena.isReadyForPlayers(requiredPlayers))
            .filter(arena -> includeDisabled || !arena.isDisabled())
            .filter(arena -> !occupied.contains(arena.getName().toLowerCase()))
            .toList();
    }

    /**
     * Either permission grants access to disabled arenas in the selection and start paths.
     */
    private boolean hasDuelAdminAccess(Player player) {
        return player.hasPermission("cduels.admin") || player.hasPermission("cduels.command.dueladmin");
    }

    /**
     * Ends the countdown and announces the start. In a test duel the event's second id is the
     * simulated opponent's UUID, and start hooks get "TESTING" as the second name; the reason
     * placeholder is empty at start.
     */
    private void startCombat(DuelSession session, List<Player> players, UUID testingPlayerId, Arena arena, String kitName, boolean testDuel) {
        finishCountdown(session, players, arena, kitName);
        Player firstPlayer = players.get(0);
        Player secondPlayer = players.size() > 1 ? players.get(1) : null;
        UUID secondPlayerId = secondPlayer == null ? testingPlayerId : secondPlayer.getUniqueId();
        Bukkit.getPluginManager().callEvent(new DuelStartEvent(firstPlayer.getUniqueId(), secondPlayerId, kitName, arena.getName()));
        for (Player participant : players) {
            playConfiguredSound(participant, "duel.sounds.start");
        }
        runCommandList(
            "duel.duel-start-command",
            firstPlayer,
            secondPlayer,
            arena,
            kitName,
            "",
            null,
            testDuel ? "TESTING" : null
        );
    }

    /**
     * The session flag is cleared first. Players who went offline are skipped, since
     * invulnerability can only be changed on online players.
     */
    private void finishCountdown(DuelSession session, List<Player> players, Arena arena, String kitName) {
        session.finishCountdown();
        for (Player participant : players) {
            if (!participant.isOnline()) {
                continue;
            }
            participant.setInvulnerable(false);
            messages.send(participant, "duel-started", "%arena%", arena.getName(), "%kit%", kitName);
        }
    }

    /**
     * Runs each configured command as the console. A name override is used unless it is null or
     * blank, otherwise the player's name or an empty string. Placeholders are filled first, then
     * the line goes through messages.plain for the primary player and normalizeCommand. A failing
     * command is logged and the loop moves on.
     */
    private void runCommandList(String configPath, Player primaryPlayer, Player secondaryPlayer, Arena arena, String kitName, String reason,
                                String primaryNameOverride, String secondaryNameOverride) {
        List<String> commands = readCommandList(configPath);
        if (commands.isEmpty()) {
            if (plugin.getConfig().getBoolean("duel.command-hooks.debug", false)) {
                plugin.getLogger().info("[CommandHooks] No commands configured at " + configPath);
            }
            return;
        }
        String primaryName = primaryNameOverride == null || primaryNameOverride.isBlank()
            ? (primaryPlayer == null ? "" : primaryPlayer.getName())
            : primaryNameOverride;
        String secondaryName = secondaryNameOverride == null || secondaryNameOverride.isBlank()
            ? (secondaryPlayer == null ? "" : secondaryPlayer.getName())
            : secondaryNameOverride;
        boolean debug = plugin.getConfig().getBoolean("duel.command-hooks.debug", false);
        for (String commandLine : commands) {
            if (commandLine == null || commandLine.isBlank()) {
                continue;
            }
            Map<String, String> placeholders = DuelCommandHookUtil.duelPlaceholders(
                arena == null ? "" : arena.getName(),
                kitName,
                reason,
                primaryName,
                secondaryName
            );
            String resolved = messages.plain(primaryPlayer,
                DuelCommandHookUtil.applyPlaceholders(commandLine, placeholders));
            String command = DuelCommandHookUtil.normalizeCommand(resolved);
            if (debug) {
                plugin.getLogger().info("[CommandHooks] " + configPath + " -> " + command);
            }
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            } catch (Exception exception) {
                plugin.getLogger().warning("[CommandHooks] Failed to run '" + command + "': " + exception.getMessage());
            }
        }
    }

    private List<String> readCommandList(String configPath) {
        return DuelCommandHookUtil.readCommands(plugin.getConfig(), configPath);
    }

    /**
     * The title stays 20 ticks, the same as the countdown task period, so each number lasts until
     * the next one appears.
     */
    private void sendCountdownTitle(Player player, int seconds) {
        // Countdown title and subtitle come from the config.
        String titleText = plugin.getConfig().getString("duel.countdown-title", "&e%seconds%")
            .replace("%seconds%", String.valueOf(seconds));
        String subtitleText = plugin.getConfig().getString("duel.countdown-subtitle", "&7Get ready");
        player.sendTitle(colorize(titleText), colorize(subtitleText), 0, 20, 0);
    }

    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    /**
     * The spectator point is the midpoint of both spawns, two blocks up, facing the way spawn one
     * faces. For example, spawns at (0, 64, 0) and (10, 64, 20) give (5, 66, 10). With one spawn
     * missing, the other spawn raised two blocks is used, and with none the result is null.
     */
    private Location duelCenter(Arena arena) {
        Location spawnOne = arena.getSpawnOne();
        Location spawnTwo = arena.getSpawnTwo();
        if (spawnOne == null || spawnTwo == null || spawnOne.getWorld() == null) {
            return spawnOne != null ? spawnOne.clone().add(0.0, 2.0, 0.0) : (spawnTwo == null ? null : spawnTwo.clone().add(0.0, 2.0, 0.0));
        }
        Vector midpoint = spawnOne.toVector().add(spawnTwo.toVector()).multiply(0.5);
        return new Location(spawnOne.getWorld(), midpoint.getX(), midpoint.getY() + 2.0, midpoint.getZ(), spawnOne.getYaw(), spawnOne.getPitch());
    }

    /**
     * Offline players are shown by the first 8 characters of their UUID string.
     */
    private String playerName(UUID playerId) {
        if (playerId == null) {
            return "unknown";
        }
        Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            return online.getName();
        }
        return playerId.toString().substring(0, 8);
    }

    /**
     * Known reasons are phrased around the loser. Any other reason is shown capitalised, for
     * example "force" becomes "Force", and a blank reason becomes "<winner> won".
     */
    private String reasonLabel(String reason, String winnerName, String loserName) {
        if (reason == null || reason.isBlank()) {
            return winnerName + " won";
        }
        return switch (reason.toLowerCase()) {
            case "left" -> loserName + " left";
            case "quit" -> loserName + " quit";
            case "death" -> loserName + " died";
            case "walked-out" -> loserName + " walked out";
            default -> Character.toUpperCase(reason.charAt(0)) + reason.substring(1).toLowerCase();
        };
    }

    /**
     * Picks the subtitle key by viewpoint and reason. A null or unknown reason uses the generic
     * ended or lost key.
     */
    private String endSubtitleKey(boolean viewerWon, String reason) {
        String normalized = reason == null ? "other-ended" : reason.toLowerCase();
        if (viewerWon) {
            return switch (normalized) {
                case "death" -> "duel-end-subtitle-other-died";
                case "quit" -> "duel-end-subtitle-other-quit";
                case "left" -> "duel-end-subtitle-other-left";
                default -> "duel-end-subtitle-other-ended";
            };
        }
        return switch (normalized) {
            case "death" -> "duel-end-subtitle-self-died";
            case "quit" -> "duel-end-subtitle-self-quit";
            case "left" -> "duel-end-subtitle-self-left";
            default -> "duel-end-subtitle-self-lost";
        };
    }

    public int getQueueSize() {
        return matchQueue.size();
    }

    /**
     * Adds the player to the back of the queue after the eligibility checks, reports their
     * position from the new size, then tries to pair at once.
     */
    public boolean joinQueue(Player player) {
        if (!plugin.getConfig().getBoolean("duel.queue.enabled", true)) {
            messages.send(player, "queue-disabled");
            return false;
        }
        if (isInDuel(player.getUniqueId())) {
            messages.send(player, "duel-in-progress");
            return false;
        }
        if (!canSendChallenges(player)) {
            messages.send(player, "duel-requests-disabled-self");
            return false;
        }
        if (matchQueue.contains(player.getUniqueId())) {
            messages.send(player, "queue-already-joined");
            return false;
        }
        if (!hasAvailableArena()) {
            messages.send(player, "no-free-arenas");
            return false;
        }
        matchQueue.addLast(player.getUniqueId());
        messages.send(player, "queue-joined", "%position%", String.valueOf(matchQueue.size()));
        attemptQueuePair();
        return true;
    }

    public boolean leaveQueue(Player player) {
        // removeIf clears every entry for the player, though joinQueue already prevents
        // duplicates.
        boolean removed = matchQueue.removeIf(id -> id.equals(player.getUniqueId()));
        if (!removed) {
            messages.send(player, "queue-not-joined");
            return false;
        }
        messages.send(player, "queue-left");
        return true;
    }

    /**
     * Returns the new state: true when requests were just enabled and false when disabled.
     */
    public boolean toggleDuelRequests(Player player) {
        UUID playerId = player.getUniqueId();
        if (duelRequestsDisabled.remove(playerId)) {
            messages.send(player, "duel-requests-enabled");
            return true;
        }
        duelRequestsDisabled.add(playerId);
        messages.send(player, "duel-requests-disabled");
        return false;
    }

    public boolean isDuelRequestsEnabled(UUID playerId) {
        return !duelRequestsDisabled.contains(playerId);
    }

    /**
     * Toggles the ignore and returns true only when the target was added. An emptied set is
     * removed so the map does not keep empty entries.
     */
    public boolean ignorePlayer(Player player, String targetName) {
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null || !target.isOnline()) {
            messages.send(player, "player-not-found");
            return false;
        }
        if (player.getUniqueId().equals(target.getUniqueId())) {
            messages.send(player, "self-duel");
            return false;
        }
        Set<UUID> ignored = ignoredTargets.computeIfAbsent(player.getUniqueId(), key -> new HashSet<>());
        if (!ignored.add(target.getUniqueId())) {
            ignored.remove(target.getUniqueId());
            if (ignored.isEmpty()) {
                ignoredTargets.remove(player.getUniqueId());
            }
            messages.send(player, "duel-ignore-removed", "%player%", target.getName());
            return false;
        }
        messages.send(player, "duel-ignore-added", "%player%", target.getName());
        return true;
    }

    /**
     * The rematch is sent as an ordinary request with no arena, so it is accepted through
     * acceptRequest and expires like any challenge.
     */
    public boolean requestRematch(Player player) {
        RematchOffer offer = rematchOffers.get(player.getUniqueId());
        long now = System.currentTimeMillis();
        if (offer == null || offer.isExpired(now)) {
            messages.send(player, "rematch-unavailable");
            return false;
        }
        Player opponent = Bukkit.getPlayer(offer.opponentId());
        if (opponent == null || !opponent.isOnline()) {
            messages.send(player, "player-not-found");
            return false;
        }
        if (isInDuel(player.getUniqueId()) || isInDuel(opponent.getUniqueId())) {
            messages.send(player, "duel-in-progress");
            return false;
        }
        if (!hasAvailableArena()) {
            messages.send(player, "no-free-arenas");
            return false;
        }
        DuelRequest request = new DuelRequest(player.getUniqueId(), opponent.getUniqueId(), opponent.getName(), offer.kitName());
        storeRequest(request);
        int timeoutSeconds = Math.max(1, plugin.getConfig().getInt("duel.request-timeout-seconds", 60));
        request.setExpirationTask(Bukkit.getScheduler().runTaskLater(plugin, () -> expireRequest(opponent.getUniqueId()), timeoutSeconds * 20L));
        messages.send(player, "rematch-sent", "%player%", opponent.getName(), "%kit%", offer.kitName(), "%arena%", "random");
        messages.sendClickable(opponent, "challenge-received", "%player%", player.getName(), "%kit%", offer.kitName(), "%arena%", "random");
        return true;
    }

    /**
     * The "force" reason skips free-for-all elimination, so the whole session ends even in a group
     * match.
     */
    public boolean forceEndDuel(Player admin, String targetName) {
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null || !target.isOnline()) {
            messages.send(admin, "player-not-found");
            return false;
        }
        if (!isInDuel(target.getUniqueId())) {
            messages.send(admin, "not-in-duel");
            return false;
        }
        endDuel(target.getUniqueId(), "force");
        messages.send(admin, "duel-force-ended", "%player%", target.getName());
        return true;
    }

    /**
     * Runs the hooks with sample values. An unknown arena name falls back to the first arena, the
     * kit is the first kit name or "default", and any phase other than "start" runs the end hooks.
     */
    public void testCommandHooks(Player admin, String phase, String arenaName) {
        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            arena = arenaManager.getArenas().stream().findFirst().orElse(null);
        }
        String kit = kitManager.getKitNames().isEmpty() ? "default" : kitManager.getKitNames().get(0);
        String resolvedArena = arena == null ? "test-arena" : arena.getName();
        if ("start".equalsIgnoreCase(phase)) {
            runCommandList("duel.duel-start-command", admin, admin, arena, kit, "test", admin.getName(), "TestOpponent");
            messages.send(admin, "testhooks-ran", "%phase%", "start", "%arena%", resolvedArena);
            return;
        }
        runCommandList("duel.duel-end-command", admin, admin, arena, kit, "test", admin.getName(), "TestOpponent");
        messages.send(admin, "testhooks-ran", "%phase%", "end", "%arena%", resolvedArena);
    }

    /**
     * Pairs players from the front, two at a time. For example, with A offline, then B and C
     * queued, A and B are taken, B goes back to the front, and the next pass pairs B with C. When
     * players are busy or no arena is free, eligible ones return to the back and pairing stops.
     */
    private void attemptQueuePair() {
        while (matchQueue.size() >= 2) {
            UUID firstId = matchQueue.pollFirst();
            UUID secondId = matchQueue.pollFirst();
            if (firstId == null || secondId == null) {
                return;
            }
            Player first = Bukkit.getPlayer(firstId);
            Player second = Bukkit.getPlayer(secondId);
            if (first == null || !first.isOnline() || second == null || !second.isOnline()) {
                // Keep the online partner queued; only the offline entry is dropped.
                if (second != null && second.isOnline()) {
                    matchQueue.addFirst(secondId);
                }
                if (first != null && first.isOnline()) {
                    matchQueue.addFirst(firstId);
                }
                continue;
            }
            if (isInDuel(firstId) || isInDuel(secondId) || !hasAvailableArena()) {
                if (first.isOnline() && !isInDuel(firstId)) {
                    matchQueue.addLast(firstId);
                }
                if (second.isOnline() && !isInDuel(secondId)) {
                    matchQueue.addLast(secondId);
                }
                return;
            }
            messages.send(first, "queue-match-found", "%player%", second.getName());
            messages.send(second, "queue-match-found", "%player%", first.getName());
            // Both players have already left the queue here, so if the kit menu cannot open they
            // have to queue again.
            openKitSelection(first, second);
        }
    }

    /**
     * The bypass permission overrides a player's own opt-out.
     */
    private boolean canSendChallenges(Player player) {
        return player != null && (player.hasPermission("cduels.bypass.requests-disabled")
            || isDuelRequestsEnabled(player.getUniqueId()));
    }

    private boolean canReceiveChallenges(Player player) {
        return player != null && (player.hasPermission("cduels.bypass.requests-disabled")
            || isDuelRequestsEnabled(player.getUniqueId()));
    }

    /**
     * True when the target has put the requester on their ignore list.
     */
    private boolean isIgnored(UUID requesterId, UUID targetId) {
        Set<UUID> ignored = ignoredTargets.get(targetId);
        return ignored != null && ignored.contains(requesterId);
    }

    /**
     * True when the owner has put the other player on their own ignore list; callers test both
     * directions.
     */
    private boolean isIgnoring(UUID ownerId, UUID blockedId) {
        Set<UUID> ignored = ignoredTargets.get(ownerId);
        return ignored != null && ignored.contains(blockedId);
    }

    /**
     * With duel.cooldown-seconds at 0 or less no one is on cooldown, even if old expiry times
     * remain stored.
     */
    private boolean isOnCooldown(UUID playerId) {
        int seconds = plugin.getConfig().getInt("duel.cooldown-seconds", 0);
        if (seconds <= 0) {
            return false;
        }
        Long until = duelCooldownUntil.get(playerId);
        return until != null && until > System.currentTimeMillis();
    }

    private long cooldownSecondsRemaining(UUID playerId) {
        Long until = duelCooldownUntil.get(playerId);
        if (until == null) {
            return 0L;
        }
        long remaining = until - System.currentTimeMillis();
        // Rounds up to whole seconds. For example, 1500 ms left shows as 2 and 1 ms shows as 1.
        return Math.max(0L, (remaining + 999L) / 1000L);
    }

    /**
     * Every given player gets the same expiry time. Nothing is stored while cooldowns are
     * disabled.
     */
    private void applyPostMatchCooldown(UUID... playerIds) {
        int seconds = plugin.getConfig().getInt("duel.cooldown-seconds", 0);
        if (seconds <= 0) {
            return;
        }
        long until = System.currentTimeMillis() + seconds * 1000L;
        for (UUID playerId : playerIds) {
            duelCooldownUntil.put(playerId, until);
        }
    }

    /**
     * Offers last at least 5 seconds. Both players get an entry pointing at the other, replacing
     * any earlier offer.
     */
    private void storeRematchOffer(UUID winnerId, UUID loserId, String kitName) {
        int offerSeconds = Math.max(5, plugin.getConfig().getInt("duel.rematch-offer-seconds", 60));
        long expiresAt = System.currentTimeMillis() + offerSeconds * 1000L;
        rematchOffers.put(winnerId, new RematchOffer(loserId, kitName, expiresAt));
        rematchOffers.put(loserId, new RematchOffer(winnerId, kitName, expiresAt));
    }

    /**
     * Sends back every spectator watching any participant of the ending session, unless
     * spectate.kick-on-match-end is off.
     */
    private void expelSpectators(DuelSession session) {
        if (!plugin.getConfig().getBoolean("spectate.kick-on-match-end", true)) {
            return;
        }
        for (UUID spectatorId : new ArrayList<>(spectatingPlayers.keySet())) {
            SpectateSession spectateSession = spectatingPlayers.get(spectatorId);
            if (spectateSession == null || session.getPlayers().stream().noneMatch(spectateSession::watches)) {
                continue;
            }
            Player spectator = Bukkit.getPlayer(spectatorId);
            if (spectator != null && spectator.isOnline()) {
                stopSpectating(spectator);
                messages.send(spectator, "spectate-match-ended");
            } else {
                spectatingPlayers.remove(spectatorId);
            }
        }
    }

    /**
     * The sound name is read from configPath, with volume and pitch from the same path plus
     * "-volume" and "-pitch". A blank name plays nothing, and an unknown name is logged instead of
     * thrown.
     */
    private void playConfiguredSound(Player player, String configPath) {
        if (player == null || !player.isOnline()) {
            return;
        }
        String soundName = plugin.getConfig().getString(configPath, "");
        if (soundName == null || soundName.isBlank()) {
            return;
        }
        try {
            Sound sound = Sound.valueOf(soundName.trim().toUpperCase());
            float volume = (float) plugin.getConfig().getDouble(configPath + "-volume", 1.0);
            float pitch = (float) plugin.getConfig().getDouble(configPath + "-pitch", 1.0);
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {
            plugin.getLogger().warning("Invalid sound in config at " + configPath + ": " + soundName);
        }
    }

    /**
     * Spawns a large flickering ball firework at the winner and detonates it two ticks later, so
     * it bursts near the player.
     */
    private void spawnWinFirework(Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        Firework firework = location.getWorld().spawn(location, Firework.class);
        FireworkMeta meta = firework.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder()
            .with(FireworkEffect.Type.BALL_LARGE)
            .flicker(true)
            .build());
        meta.setPower(1);
        firework.setFireworkMeta(meta);
        Bukkit.getScheduler().runTaskLater(plugin, () -> firework.detonate(), 2L);
    }

    /**
     * Non-negative values get a plus sign, so 0 shows as "+0" and -7 as "-7".
     */
    private String formatSigned(int value) {
        return value >= 0 ? "+" + value : String.valueOf(value);
    }
}
