package sdk.main.core;

import java.util.UUID;

/**
 * The device id: generated once and stored, so it stays the same across restarts of the SDK.
 */
class DeviceId {
    static final String PREFERENCE_KEY = "ir.[Intrack].android.api.DeviceId.id";
    private final String id;

    DeviceId(SharedPref sharedPref) {
        String stored = sharedPref.getPreference(PREFERENCE_KEY);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            sharedPref.setPreference(PREFERENCE_KEY, stored);
        }
        this.id = stored;
    }

    String getId() {
        return id;
    }

    /**
     * Without an id of its own the device would run under a temporary one.
     */
    boolean temporaryIdModeEnabled() {
        return id == null;
    }
}
