/*
 * Menu holder marking the kit editor, naming the kit being created or edited.
 */
package capy.cduels.gui;

public class KitEditorHolder extends BaseMenuHolder {
    private final String kitName;

    public KitEditorHolder(String kitName) {
        this.kitName = kitName;
    }

    public String getKitName() {
        return kitName;
    }
}
