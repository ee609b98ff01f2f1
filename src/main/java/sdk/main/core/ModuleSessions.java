/*
 * Counts started activities to mark the bounds of a session, and records login, logout and profile
 * changes as events. onStart and onStop must be called in pairs. The first start records
 * session_start with device metrics, and the return to zero records session_end with the elapsed
 * seconds. Login and logout also update the stored user id and pass it to the in-app messaging
 * module when that module is enabled.
 */
package sdk.main.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Sessions (from the first started activity to the last stopped one) and the user: login, logout
 * and profile updates.
 */
public class ModuleSessions extends ModuleBase {
    static final String SESSION_START_EVENT_KEY = "session_start";
    static final String SESSION_END_EVENT_KEY = "session_end";
    static final String LOGIN_EVENT_KEY = "login";
    static final String LOGOUT_EVENT_KEY = "logout";
    static final String PROFILE_EVENT_KEY = "profile_update";

    private int startedActivities = 0;
    private long sessionStartMs;

    ModuleSessions(CoreInternal coreInternal) {
        super(coreInternal);
    }

    void onStart() {
        // The post-increment compares the old count, so only the change from zero to one starts a
        // session.
        if (startedActivities++ == 0) {
            sessionStartMs = UtilsTime.currentTimestampMs();
            _int.events().recordSystemEvent(SESSION_START_EVENT_KEY, DeviceInfo.getDeviceMetrics(_int.context_));
        }
    }

    void onStop() {
        // An unmatched stop is ignored, so the counter never goes below zero and a stray call
        // cannot end a session.
        if (startedActivities == 0) {
            _int.L.w("[ModuleSessions] onStop called without a started activity");
            return;
        }
        if (--startedActivities == 0) {
            Map<String, Object> segmentation = new HashMap<>();
            // Integer division truncates: a session of 90500 ms reports a duration of 90.
            segmentation.put("duration", (UtilsTime.currentTimestampMs() - sessionStartMs) / 1000);
            _int.events().recordSystemEvent(SESSION_END_EVENT_KEY, segmentation);
        }
    }

    public void recordLogin(UserDetails userDetails) {
        String userId = userDetails == null ? null : userDetails.getUserId();
        if (userId == null || userId.isEmpty()) {
            _int.L.e("[ModuleSessions] recordLogin needs a user id");
            return;
        }
        _int.setUserId(userId);
        _int.events().recordEvent(LOGIN_EVENT_KEY, null, userDetails, true);
        userChanged(userId);
    }

    public void recordLogout() {
        Map<String, Object> segmentation = new HashMap<>();
        // The user id is read before it is cleared, so the logout event names the user who left.
        segmentation.put("userId", _int.getUserId());
        _int.setUserId(null);
        _int.events().recordSystemEvent(LOGOUT_EVENT_KEY, segmentation);
        userChanged(null);
    }

    public void updateProfile(UserDetails userDetails) {
        if (userDetails == null) {
            _int.L.e("[ModuleSessions] updateProfile needs user details");
            return;
        }
        _int.events().recordEvent(PROFILE_EVENT_KEY, null, userDetails, true);
    }

    private void userChanged(String userId) {
        if (_int.moduleIAM != null && _int.moduleIAM.isEnabled) {
            _int.moduleIAM.updateUserId(userId);
        }
    }
}
