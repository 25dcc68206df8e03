/*
 * Bukkit event carrying the result of a finished duel: the winner's and loser's UUIDs, the kit and
 * arena names, and a reason string, all fixed when the event is built.
 */
package capy.cduels.event;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class DuelEndEvent extends Event {
	/**
	 * One handler list is shared by every instance, and Bukkit reaches it through the static
	 * getHandlerList, so both accessors must return this same object.
	 */
	private static final HandlerList HANDLERS = new HandlerList();

	private final UUID winnerId;
	private final UUID loserId;
	private final String kitName;
	private final String arenaName;
	private final String reason;

	public DuelEndEvent(UUID winnerId, UUID loserId, String kitName, String arenaName, String reason) {
		this.winnerId = winnerId;
		this.loserId = loserId;
		this.kitName = kitName;
		this.arenaName = arenaName;
		this.reason = reason;
	}

	public UUID getWinnerId() {
		return winnerId;
	}

	public UUID getLoserId() {
		return loserId;
	}

	public String getKitName() {
		return kitName;
	}

	public String getArenaName() {
		return arenaName;
	}

	public String getReason() {
		return reason;
	}

	/**
	 * Resolves the UUID on each call, so the result is null once the winner is no longer online.
	 */
	public Player getWinner() {
		return Bukkit.getPlayer(winnerId);
	}

	public Player getLoser() {
		return Bukkit.getPlayer(loserId);
	}

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}
}
