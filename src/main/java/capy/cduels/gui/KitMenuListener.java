/*
 * Routes clicks in the plugin's menus to DuelManager: kit selection, arena selection, duel
 * lobbies, the kit viewer, settings and the overview. Each menu is recognised by its inventory
 * holder type, and clicks and drags in them are cancelled. For kit and arena selection, the
 * holder's stored targets, kit and page let a click reopen an adjacent page or complete the choice
 * as a one-on-one challenge, a test duel or a group challenge. Closing the kit viewer sends a
 * message.
 */
package capy.cduels.gui;

import capy.cduels.CDuels;
import capy.cduels.data.KitManager;
import capy.cduels.data.MessageService;
import capy.cduels.duel.DuelManager;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class KitMenuListener implements Listener {
	private final DuelManager duelManager;
	private final MessageService messages;

	public KitMenuListener(CDuels plugin, DuelManager duelManager, KitManager kitManager, MessageService messages) {
		this.duelManager = duelManager;
		this.messages = messages;
	}

	@EventHandler
	public void onClick(InventoryClickEvent event) {
		if (!(event.getWhoClicked() instanceof Player player)) {
			return;
		}
		Inventory inventory = event.getInventory();
		InventoryHolder holder = inventory.getHolder();
		if (holder instanceof KitSelectionHolder kitHolder) {
			event.setCancelled(true);
			if (event.getRawSlot() >= inventory.getSize()) {
				return;
			}
			// Navigation and cancel slots are asked of DuelManager with the inventory size, so
			// they follow the menu's row count.
			int previousSlot = duelManager.kitSelectionPreviousSlot(inventory.getSize());
			int nextSlot = duelManager.kitSelectionNextSlot(inventory.getSize());
			int cancelSlot = duelManager.kitSelectionCancelSlot(inventory.getSize());
			// Previous acts only past page 0, while next always passes the page plus one to the
			// opening method.
			if (event.getRawSlot() == previousSlot && kitHolder.getPage() > 0) {
				if (kitHolder.isTestDuel()) {
					duelManager.openTestDuelSelection(player, kitHolder.getPage() - 1);
				} else if (kitHolder.isGroupChallenge()) {
					openGroupKitSelection(player, kitHolder, kitHolder.getPage() - 1);
				} else if (Bukkit.getPlayer(kitHolder.getTargetId()) != null) {
					Player target = Bukkit.getPlayer(kitHolder.getTargetId());
					duelManager.openKitSelection(player, target, kitHolder.getPage() - 1);
				}
				return;
			}
			if (event.getRawSlot() == nextSlot) {
				if (kitHolder.isTestDuel()) {
					duelManager.openTestDuelSelection(player, kitHolder.getPage() + 1);
				} else if (kitHolder.isGroupChallenge()) {
					openGroupKitSelection(player, kitHolder, kitHolder.getPage() + 1);
				} else if (Bukkit.getPlayer(kitHolder.getTargetId()) != null) {
					Player target = Bukkit.getPlayer(kitHolder.getTargetId());
					duelManager.openKitSelection(player, target, kitHolder.getPage() + 1);
				}
				return;
			}
			if (event.getRawSlot() == cancelSlot) {
				player.closeInventory();
				return;
			}
			ItemStack clicked = event.getCurrentItem();
			if (clicked == null || clicked.getItemMeta() == null) {
				return;
			}
			// Kit items carry their name in persistent data under the manager's kit key; items
			// without it are ignored.
			String kitName = clicked.getItemMeta().getPersistentDataContainer().get(duelManager.getKitNameKey(), PersistentDataType.STRING);
			if (kitName == null) {
				return;
			}
			// Closing first means any menu the choice opens next is not closed by this call.
			player.closeInventory();
			if (kitHolder.isTestDuel()) {
				duelManager.chooseTestDuelKit(player, kitName);
			} else if (kitHolder.isGroupChallenge()) {
				// Group choices pass the whole target list, one-on-one choices only the single
				// target id.
				duelManager.chooseGroupKit(player, kitHolder.getTargetIds(), kitName);
			} else {
				duelManager.chooseKit(player, kitHolder.getTargetId(), kitName);
			}
			return;
		}
		if (holder instanceof ArenaSelectionHolder arenaHolder) {
			event.setCancelled(true);
			if (event.getRawSlot() >= inventory.getSize()) {
				return;
			}
			int previousSlot = duelManager.arenaSelectionPreviousSlot(inventory.getSize());
			int nextSlot = duelManager.arenaSelectionNextSlot(inventory.getSize());
			int randomSlot = duelManager.arenaSelectionRandomSlot(inventory.getSize());
			int cancelSlot = duelManager.arenaSelectionCancelSlot(inventory.getSize());
			if (event.getRawSlot() == previousSlot && arenaHolder.getPage() > 0) {
				if (arenaHolder.isTestDuel()) {
					duelManager.openArenaSelectionForTestDuel(player, arenaHolder.getKitName(), arenaHolder.getPage() - 1);
				} else if (arenaHolder.isGroupChallenge()) {
					duelManager.openArenaSelectionForGroup(player, arenaHolder.getTargetIds(), arenaHolder.getKitName(), arenaHolder.getPage() - 1);
				} else {
					duelManager.openArenaSelection(player, arenaHolder.getTargetId(), arenaHolder.getKitName(), arenaHolder.getPage() - 1);
				}
				return;
			}
			if (event.getRawSlot() == nextSlot) {
				if (arenaHolder.isTestDuel()) {
					duelManager.openArenaSelectionForTestDuel(player, arenaHolder.getKitName(), arenaHolder.getPage() + 1);
				} else if (arenaHolder.isGroupChallenge()) {
					duelManager.openArenaSelectionForGroup(player, arenaHolder.getTargetIds(), arenaHolder.getKitName(), arenaHolder.getPage() + 1);
				} else {
					duelManager.openArenaSelection(player, arenaHolder.getTargetId(), arenaHolder.getKitName(), arenaHolder.getPage() + 1);
				}
				return;
			}
			if (event.getRawSlot() == cancelSlot) {
				player.closeInventory();
				return;
			}
			ItemStack clicked = event.getCurrentItem();
			if (clicked == null || clicked.getItemMeta() == null) {
				return;
			}
			// The random button counts only if it carries the random-arena byte marker; choosing
			// it passes a null arena name.
			if (event.getRawSlot() == randomSlot && clicked.getItemMeta().getPersistentDataContainer().has(duelManager.getRandomArenaKey(), PersistentDataType.BYTE)) {
				if (arenaHolder.isTestDuel()) {
					duelManager.chooseArenaForTestDuel(player, arenaHolder.getKitName(), null);
				} else if (arenaHolder.isGroupChallenge()) {
					duelManager.chooseArenaForGroupChallenge(player, arenaHolder.getTargetIds(), arenaHolder.getKitName(), null);
				} else {
					duelManager.chooseArenaForChallenge(player, arenaHolder.getTargetId(), arenaHolder.getKitName(), null);
				}
				player.closeInventory();
				return;
			}
			// Any other item counts as an arena only if it has the arena-name key; other clicks
			// leave the menu open.
			String arenaName = clicked.getItemMeta().getPersistentDataContainer().get(duelManager.getArenaNameKey(), PersistentDataType.STRING);
			if (arenaName != null) {
				if (arenaHolder.isTestDuel()) {
					duelManager.chooseArenaForTestDuel(player, arenaHolder.getKitName(), arenaName);
				} else if (arenaHolder.isGroupChallenge()) {
					duelManager.chooseArenaForGroupChallenge(player, arenaHolder.getTargetIds(), arenaHolder.getKitName(), arenaName);
				} else {
					duelManager.chooseArenaForChallenge(player, arenaHolder.getTargetId(), arenaHolder.getKitName(), arenaName);
				}
				player.closeInventory();
			}
			return;
		}
		if (holder instanceof DuelLobbyHolder lobbyHolder) {
			event.setCancelled(true);
			// Only top-inventory slots are forwarded, with the raw slot and holder, and
			// DuelManager decides what that slot means.
			if (event.getRawSlot() < inventory.getSize()) {
				duelManager.handleDuelLobbyClick(player, lobbyHolder, event.getRawSlot());
			}
			return;
		}
		if (holder instanceof KitViewerHolder) {
			event.setCancelled(true);
			// Close needs an item in that slot, so an empty close slot does nothing.
			if (event.getRawSlot() == duelManager.kitViewCloseSlot() && event.getCurrentItem() != null) {
				player.closeInventory();
			}
			return;
		}
		if (holder instanceof SettingsMenuHolder) {
			event.setCancelled(true);
			if (event.getRawSlot() >= inventory.getSize()) {
				return;
			}
			duelManager.handleSettingsClick(player, event.getRawSlot());
			return;
		}
		if (holder instanceof OverviewMenuHolder overviewHolder) {
			event.setCancelled(true);
			if (event.getRawSlot() >= inventory.getSize()) {
				return;
			}
			// The holder's page is passed along so the manager knows which overview page the slot
			// belongs to.
			duelManager.handleOverviewClick(player, event.getRawSlot(), overviewHolder.getPage());
			return;
		}
	}

	@EventHandler
	public void onDrag(InventoryDragEvent event) {
		// Drags raise no click event, so they are refused outright in every one of these menus.
		if (event.getInventory().getHolder() instanceof KitSelectionHolder
			|| event.getInventory().getHolder() instanceof ArenaSelectionHolder
			|| event.getInventory().getHolder() instanceof DuelLobbyHolder
			|| event.getInventory().getHolder() instanceof SettingsMenuHolder
			|| event.getInventory().getHolder() instanceof KitViewerHolder
			|| event.getInventory().getHolder() instanceof OverviewMenuHolder) {
			event.setCancelled(true);
		}
	}

	private List<Player> resolvePlayers(List<UUID> playerIds) {
		// Maps ids to players, dropping any id whose player is unknown or offline.
		return playerIds.stream().map(Bukkit::getPlayer).filter(player -> player != null && player.isOnline()).toList();
	}

	private void openGroupKitSelection(Player player, KitSelectionHolder holder, int page) {
		List<Player> targets = resolvePlayers(holder.getTargetIds());
		// If any target is gone, for example three ids but two online players, the requester gets
		// a generic message and no page opens.
		if (targets.size() != holder.getTargetIds().size()) {
			messages.send(player, "duel-target-unavailable", "%player%", "a selected player");
			return;
		}
		duelManager.openGroupKitSelection(player, targets, page);
	}

	@EventHandler
	public void onClose(InventoryCloseEvent event) {
		if (event.getInventory().getHolder() instanceof KitViewerHolder) {
			// Only players get the close message; other human entities are skipped.
			if (event.getPlayer() instanceof Player player) {
				messages.send(player, "kit-view-close");
			}
		}
	}
}
