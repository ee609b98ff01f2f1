/*
 * Checks the device form from the platform's UI mode and screen layout, and reads fields of push
 * data maps and cached message lists for routing and logging pushes.
 */
package sdk.main.core;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import java.util.List;
import java.util.Map;

class Utils {
    static boolean isDeviceTv(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static boolean isDeviceTablet(Context context) {
        // Masking keeps only the size bits of screenLayout, and the size constants rise from small
        // to xlarge, so both large and xlarge screens count as tablets.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A push of this SDK (it carries an id or a trackingId) with nothing to show.
     */
    static boolean isSilentPushFromInTrack(Map<String, String> data) {
        boolean fromInTrack = data.get("id") != null || data.get("trackingId") != null;
        return fromInTrack && isEmpty(data.get("title")) && isEmpty(data.get("message"));
    }

    static boolean isMessageDebugActive(Map<String, String> data) {
        // Comparing from the literal means a missing "debug" key gives false instead of throwing,
        // and "TRUE" counts as true.
        return "true".equalsIgnoreCase(data.get("debug"));
    }

    static String adaptCacheMessage4Log(List<PushAmpCacheMessage> cachedMessages) {
        StringBuilder ids = new StringBuilder();
        for (PushAmpCacheMessage message : cachedMessages) {
            // A separator goes before every id but the first, so ids a and b give "a, b" and an
            // empty list gives "".
            if (ids.length() > 0) {
                ids.append(", ");
            }
            ids.append(message.getId());
        }
        return ids.toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
