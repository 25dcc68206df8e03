/*
 * Menu holder marking the read-only kit viewer, naming the kit shown.
 */
package capy.cduels.gui;

public class KitViewerHolder extends BaseMenuHolder {
    private final String kitName;

    public KitViewerHolder(String kitName) {
        this.kitName = kitName;
    }

    public String getKitName() {
        return kitName;
    }
}
