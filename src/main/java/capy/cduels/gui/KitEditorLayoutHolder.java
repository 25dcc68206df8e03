/*
 * Menu holder marking the kit editor's layout guide, naming the kit whose editor it was opened from.
 */
package capy.cduels.gui;

public class KitEditorLayoutHolder extends BaseMenuHolder {
    private final String kitName;

    public KitEditorLayoutHolder(String kitName) {
        this.kitName = kitName;
    }

    public String getKitName() {
        return kitName;
    }
}
