/*
 * Menu holder tying an open duel-lobby inventory to its lobby UUID and page, which clicks pass on
 * to the duel manager.
 */
package capy.cduels.gui;

import java.util.UUID;

public final class DuelLobbyHolder extends BaseMenuHolder {
    private final UUID lobbyId;
    private final int page;

    public DuelLobbyHolder(UUID lobbyId, int page) {
        this.lobbyId=lobbyId; this.page=page;
    }

    public UUID getLobbyId(){ return lobbyId; }
    public int getPage(){ return page; }
}
