/*
 * Guards the kit editor and its layout guide. Every click and drag in the guide is cancelled, and
 * only its back and close slots act. In the editor, top slots below 41 stay editable, while the
 * help, save and cancel slots act on the player's KitManager session. Closing the editor saves the
 * session unless that close came from opening the guide.
 */
package capy.cduels.gui;

import capy.cduels.data.KitManager;
import capy.cduels.data.MessageService;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class KitEditorListener implements Listener {
	private final KitManager kitManager;
	private final MessageService messages;
	/**
	 * Players whose next editor close must skip the auto-save; an id is added when the guide opens
	 * and consumed by the next close.
	 */
	private final Set<UUID> bypassNextEditorCloseSave = new HashSet<>();

	public KitEditorListener(KitManager kitManager, MessageService messages) {
		this.kitManager = kitManager;
		this.messages = messages;
	}

	@EventHandler
	public void onClick(InventoryClickEvent event) {
		if (!(event.getWhoClicked() instanceof Player player)) {
			return;
		}
		Inventory inventory = event.getInventory();
		if (inventory.getHolder() instanceof KitEditorLayoutHolder) {
			event.setCancelled(true);
			// Raw slots at or past the top inventory's size belong to the player's own inventory;
			// here they stay cancelled and do nothing.
			if (event.getRawSlot() >= inventory.getSize()) {
				return;
			}
			if (event.getRawSlot() == kitManager.layoutBackSlot()) {
				KitManager.KitEditorSession session = kitManager.getSession(player.getUniqueId());
				// Back reopens the session's stored editor inventory, so edits in progress survive
				// the trip to the guide; with no session nothing opens.
				if (session != null && session.getInventory() != null) {
					player.openInventory(session.getInventory());
				}
				return;
			}
			if (event.getRawSlot() == kitManager.layoutCloseSlot()) {
				player.closeInventory();
			}
			return;
		}
		if (!(inventory.getHolder() instanceof KitEditorHolder)) {
			return;
		}
		KitManager.KitEditorSession session = kitManager.getSession(player.getUniqueId());
		if (session == null) {
			event.setCancelled(true);
			return;
		}
		// Clicks in the player's own inventory are left uncancelled, so items can be moved into
		// the editor.
		if (event.getRawSlot() >= inventory.getSize()) {
			return;
		}
		ItemStack current = event.getCurrentItem();
		if (event.getRawSlot() == kitManager.editorLayoutHelpSlot()) {
			event.setCancelled(true);
			// Opening the guide replaces the editor, so the flag stops onClose from saving at that
			// moment.
			bypassNextEditorCloseSave.add(player.getUniqueId());
			kitManager.openLayoutGuide(player);
			return;
		}
		// Save and cancel act only while their slot still holds the lime or red concrete button.
		if (event.getRawSlot() == kitManager.editorSaveSlot() && current != null && current.getType() == Material.LIME_CONCRETE) {
			event.setCancelled(true);
			kitManager.saveSession(player.getUniqueId(), inventory);
			player.closeInventory();
			messages.send(player, "kit-saved", "%kit%", session.getKitName());
			return;
		}
		if (event.getRawSlot() == kitManager.editorCancelSlot() && current != null && current.getType() == Material.RED_CONCRETE) {
			event.setCancelled(true);
			// Marked before closing, because closing fires onClose, which calls saveSession for
			// this session.
			kitManager.markCancel(player.getUniqueId());
			player.closeInventory();
			messages.send(player, "kit-cancelled", "%kit%", session.getKitName());
			return;
		}
		// Editor slots 41 and above are locked
		if (event.getRawSlot() >= 41) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onDrag(InventoryDragEvent event) {
		if (!(event.getInventory().getHolder() instanceof KitEditorHolder) && !(event.getInventory().getHolder() instanceof KitEditorLayoutHolder)) {
			return;
		}
		if (event.getInventory().getHolder() instanceof KitEditorLayoutHolder) {
			event.setCancelled(true);
			return;
		}
		// One locked top slot cancels the whole drag: a drag across slots 40 and 41 is refused in
		// full.
		for (int slot : event.getRawSlots()) {
			if (slot < event.getInventory().getSize() && slot >= 41) {
				event.setCancelled(true);
				return;
			}
		}
	}

	@EventHandler
	public void onClose(InventoryCloseEvent event) {
		if (!(event.getInventory().getHolder() instanceof KitEditorHolder)) {
			return;
		}
		Player player = (Player) event.getPlayer();
		// remove returns true only if the flag was set, so each bypass skips exactly one close.
		if (bypassNextEditorCloseSave.remove(player.getUniqueId())) {
			return;
		}
		KitManager.KitEditorSession session = kitManager.getSession(player.getUniqueId());
		if (session == null) {
			return;
		}
		// The saved message is sent only when saveSession reports true.
		if (kitManager.saveSession(player.getUniqueId(), event.getInventory())) {
			messages.send(player, "kit-saved", "%kit%", session.getKitName());
		}
	}
}
