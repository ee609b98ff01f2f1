package sdk.main.core.pushmessaging;

/**
 * One action button of a push notification: its label and its icon's resource id.
 */
public class PushMessageButton {
    private final String title;
    private final int icon;

    public PushMessageButton(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
