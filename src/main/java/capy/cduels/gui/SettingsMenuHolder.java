/*
 * Menu holder marking the admin settings menu; the clicked slot alone tells which setting is meant.
 */
package capy.cduels.gui;

public class SettingsMenuHolder extends BaseMenuHolder {
}
