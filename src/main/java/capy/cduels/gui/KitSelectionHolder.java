/*
 * Menu holder keeping a kit-selection screen's targets, page and mode flags, so the click listener
 * can page through it or finish the choice. The public constructors never set both test duel and
 * group challenge.
 */
package capy.cduels.gui;

import java.util.List;
import java.util.UUID;

public class KitSelectionHolder extends BaseMenuHolder {
	private final UUID targetId;
	private final List<UUID> targetIds;
	private final int page;
	private final boolean testDuel;
	private final boolean groupChallenge;

	public KitSelectionHolder(UUID targetId, int page) {
		this(targetId, page, false);
	}

	public KitSelectionHolder(UUID targetId, int page, boolean testDuel) {
		// A single or test target is wrapped in a one-element list, so both target accessors
		// always work.
		this(List.of(targetId), page, testDuel, false);
	}

	public KitSelectionHolder(List<UUID> targetIds, int page, boolean groupChallenge) {
		this(targetIds, page, false, groupChallenge);
	}

	private KitSelectionHolder(List<UUID> targetIds, int page, boolean testDuel, boolean groupChallenge) {
		this.targetIds = List.copyOf(targetIds);
		// targetId is the first entry of the copied list; an empty list throws here, and
		// List.copyOf rejects null ids.
		this.targetId = this.targetIds.get(0);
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
