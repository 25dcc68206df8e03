/*
 * Menu holder marking the arena and kit overview, keeping the zero-based page it shows so clicks
 * can be resolved against that page.
 */
package capy.cduels.gui;

public class OverviewMenuHolder extends BaseMenuHolder {
    private final int page;

    public OverviewMenuHolder(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }
}
