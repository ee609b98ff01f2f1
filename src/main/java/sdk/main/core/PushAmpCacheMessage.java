package sdk.main.core;

/**
 * A push id the SDK has received, and whether it was shown.
 */
public class PushAmpCacheMessage {
    private final String id;
    private final boolean showed;

    public PushAmpCacheMessage(String id, boolean showed) {
        this.id = id;
        this.showed = showed;
    }

    public String getId() {
        return id;
    }

    public boolean getShowed() {
        return showed;
    }
}
