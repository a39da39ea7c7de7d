package widget.popup.action;

/** Stand-in for a quick-action popup entry: an action id and its title. */
public class MenuItemEntry {
    public final int actionId;
    public final String title;

    public MenuItemEntry(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }
}
