/*
 * Wraps android.util.Log under one tag and prints only while the enabled flag is true; the flag
 * starts out false. sendLog is separate from printing: it needs an initialized core, and it
 * records the text as a system event, so the text is queued even when printing is off.
 */
package sdk.main.core;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's logger. It prints only when logging is enabled in the config; sendLog queues a text as
 * an event, so it goes out with the others.
 */
public class ModuleLog {
    static final String TAG = "InTrack";
    static final String LOG_EVENT_KEY = "sdk_log";
    /**
     * Each print method checks this flag through logEnabled on every call, so a change takes
     * effect at once.
     */
    boolean enabled = false;

    public void v(String message) {
        if (logEnabled()) {
            Log.v(TAG, message);
        }
    }

    public void d(String message) {
        if (logEnabled()) {
            Log.d(TAG, message);
        }
    }

    public void i(String message) {
        if (logEnabled()) {
            Log.i(TAG, message);
        }
    }

    public void w(String message) {
        if (logEnabled()) {
            Log.w(TAG, message);
        }
    }

    public void e(String message) {
        if (logEnabled()) {
            Log.e(TAG, message);
        }
    }

    public void e(String message, Throwable throwable) {
        if (logEnabled()) {
            Log.e(TAG, message, throwable);
        }
    }

    public boolean logEnabled() {
        return enabled;
    }

    public void sendLog(String text) {
        CoreInternal core = CoreInternal.sharedInstance();
        // Before init, the text is only printed as a warning, and only when printing is on, so
        // otherwise it is lost.
        if (!core.isInitialized()) {
            w("[ModuleLog] sendLog called before init, the log is not sent: " + text);
            return;
        }
        Map<String, Object> segmentation = new HashMap<>();
        segmentation.put("text", text);
        core.events().recordSystemEvent(LOG_EVENT_KEY, segmentation);
    }
}
