/*
 * Bukkit event announcing a duel that is starting between two players identified by UUID, with the
 * chosen kit and arena names held in final fields.
 */
package capy.cduels.event;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class DuelStartEvent extends Event {
	/**
	 * Shared by all instances and returned both by getHandlers and by the static getHandlerList
	 * that Bukkit looks up.
	 */
	private static final HandlerList HANDLERS = new HandlerList();

	private final UUID firstPlayerId;
	private final UUID secondPlayerId;
	private final String kitName;
	private final String arenaName;

	public DuelStartEvent(UUID firstPlayerId, UUID secondPlayerId, String kitName, String arenaName) {
		this.firstPlayerId = firstPlayerId;
		this.secondPlayerId = secondPlayerId;
		this.kitName = kitName;
		this.arenaName = arenaName;
	}

	public UUID getFirstPlayerId() {
		return firstPlayerId;
	}

	public UUID getSecondPlayerId() {
		return secondPlayerId;
	}

	public String getKitName() {
		return kitName;
	}

	public String getArenaName() {
		return arenaName;
	}

	/**
	 * Looks the player up by UUID on every call; the result is null if that player is offline.
	 */
	public Player getFirstPlayer() {
		return Bukkit.getPlayer(firstPlayerId);
	}

	public Player getSecondPlayer() {
		return Bukkit.getPlayer(secondPlayerId);
	}

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}
}
