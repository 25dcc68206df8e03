/*
 * Menu holder that records an arena-selection screen's context: the challenged player or players,
 * the chosen kit, the page, and whether the flow is a test duel or a group challenge. The click
 * listener reads it back to reopen a neighbouring page or finish the choice with the same context.
 */
package capy.cduels.gui;

import java.util.List;
import java.util.UUID;

public class ArenaSelectionHolder extends BaseMenuHolder {
	private final UUID targetId;
	private final List<UUID> targetIds;
	private final String kitName;
	private final int page;
	private final boolean testDuel;
	private final boolean groupChallenge;

	public ArenaSelectionHolder(UUID targetId, String kitName, int page) {
		this(targetId, kitName, page, false);
	}

	public ArenaSelectionHolder(UUID targetId, String kitName, int page, boolean testDuel) {
		// A single target is wrapped in a one-element list, so targetIds is filled for solo and
		// test flows too; the two mode flags are never both true.
		this(targetId, List.of(targetId), kitName, page, testDuel, false);
	}

	public ArenaSelectionHolder(List<UUID> targetIds, String kitName, int page, boolean groupChallenge) {
		// The group's first id doubles as targetId, so an empty list throws here.
		this(targetIds.get(0), targetIds, kitName, page, false, groupChallenge);
	}

	private ArenaSelectionHolder(UUID targetId, List<UUID> targetIds, String kitName, int page, boolean testDuel, boolean groupChallenge) {
		this.targetId = targetId;
		// List.copyOf takes an unmodifiable snapshot and throws on null ids, so later edits to the
		// caller's list do not reach this holder.
		this.targetIds = List.copyOf(targetIds);
		this.kitName = kitName;
		this.page = page;
		this.testDuel = testDuel;
		this.groupChallenge = groupChallenge;
	}

	public UUID getTargetId() {
		return targetId;
	}

	public List<UUID> getTargetIds() {
		return targetIds;
	}

	public String getKitName() {
		return kitName;
	}

	public int getPage() {
		return page;
	}

	public boolean isTestDuel() {
		return testDuel;
	}

	public boolean isGroupChallenge() {
		return groupChallenge;
	}
}
