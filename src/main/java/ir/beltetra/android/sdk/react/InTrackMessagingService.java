/*
 * Bridges push messaging into the core SDK. Incoming message data is shown as a notification
 * through CoreProxy, using an icon read from manifest metadata. A refreshed token is forwarded
 * only when the core is initialized. An intent from a tapped notification is turned into a
 * JSONObject for the JavaScript side: both response readers take a PushMessage out of a Bundle
 * stored under PushHandler.EXTRA_MESSAGE, copy its fields, and pass custom data through toJSON.
 */
package ir.beltetra.android.sdk.react;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import ir.beltetra.android.sdk.InTrackPush;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.main.core.CoreProxy;
import sdk.main.core.PushHandler;
import sdk.main.core.pushmessaging.PushMessage;

public class InTrackMessagingService {

    public static final String SECURE_NOTIFICATION_BROADCAST = "ir.beltetra.android.sdk.PushHandler.SECURE_NOTIFICATION_BROADCAST";
    public static final String INTRACK_BROADCAST_PERMISSION_POSTFIX = ".PushHandler.BROADCAST_PERMISSION";

    /**
     * Hands over only the message's data map, so RemoteMessage callers and plain-map callers share
     * one display path.
     */
    public static void onMessageReceived(RemoteMessage remoteMessage, String appDisplayName, Context context) {
        onMessageReceived(remoteMessage.getData(), appDisplayName, context);
    }

    /**
     * A refresh that arrives before the core is initialized is dropped, not queued; this overload
     * passes no provider, unlike the two-argument one below.
     */
    public static void onTokenRefresh(String token) {
        if (CoreProxy.isInitialized()) {
            CoreProxy.onTokenRefresh(token);
        }
    }

    public static void onMessageReceived(Map<String, String> map, String appDisplayName, Context context) {

        if (context == null) {
            return;
        }

        // The launcher icon is the default; a PUSH_DEFAULT_ICON metadata entry overrides it, and
        // if the package lookup fails the default is kept.
        int icon = context.getApplicationInfo().icon;

        try {
            Bundle bundle = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;

            if (bundle != null) {
                // getInt returns the launcher icon when the metadata bundle exists but lacks the
                // key.
                icon = bundle.getInt(InTrackUtils.PUSH_DEFAULT_ICON, context.getApplicationInfo().icon);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        CoreProxy.displayMessage(context, map, appDisplayName, icon, null);
    }

    /**
     * Only HMS is mapped explicitly, so FCM and a null provider both map to FCM.
     */
    public static void onTokenRefresh(String token, InTrackMessagingProvider inTrackMessagingProvider) {
        if (CoreProxy.isInitialized()) {
            CoreProxy.MessagingProvider messagingProvider = CoreProxy.MessagingProvider.FCM;
            if (inTrackMessagingProvider == InTrackMessagingProvider.HMS) {
                messagingProvider = CoreProxy.MessagingProvider.HMS;
            }
            CoreProxy.onTokenRefresh(token, messagingProvider);
        }
    }

    /**
     * Reads the message straight from the given intent. It returns an empty JSONObject when there
     * is no bundle or message, and callers detect that by the missing "id" key.
     */
    static protected JSONObject getBackgroundUserResponseData(Intent intent) throws JSONException {
        Bundle extrasBundle = intent.getParcelableExtra(PushHandler.EXTRA_MESSAGE);
        PushMessage push;
        JSONObject jsonData = new JSONObject();
        if (extrasBundle == null || (push = (InTrackPush.Message) extrasBundle.getParcelable(PushHandler.EXTRA_MESSAGE)) == null) {
            return jsonData;
        }

        jsonData.put("title", push.getTitle());
        jsonData.put("message", push.getMessage());
        jsonData.put("customData", toJSON(push.getCustomData()));
        jsonData.put("badge", push.getBadge());
        jsonData.put("link", push.getLink());
        jsonData.put("media", push.getMedia());
        jsonData.put("sound", push.getSound());
        jsonData.put("id", push.getId());
        // -100 is recorded when the intent carries no action index.
        jsonData.put("actionIndex", intent.getIntExtra(PushHandler.EXTRA_ACTION_INDEX, -100));

        // Clear the stored message so it is reported only once
        extrasBundle.putParcelable(PushHandler.EXTRA_MESSAGE, null);

        return jsonData;
    }

    /**
     * Unlike the background variant, the message sits in a nested intent under EXTRA_INTENT and is
     * not cleared after reading.
     */
    public static JSONObject getUserResponseData(Intent intent) throws JSONException {
        Intent startingIntent = intent.getParcelableExtra(PushHandler.EXTRA_INTENT);
        // The extras class loader must be set before reading the bundle so the InTrackPush.Message
        // parcelable can be unparceled.
        startingIntent.setExtrasClassLoader(InTrackPush.class.getClassLoader());
        Bundle extrasBundle = startingIntent.getParcelableExtra(PushHandler.EXTRA_MESSAGE);
        PushMessage push;

        JSONObject jsonData = new JSONObject();

        if (extrasBundle == null || (push = (InTrackPush.Message) extrasBundle.getParcelable(PushHandler.EXTRA_MESSAGE)) == null) {
            return jsonData;
        }

        jsonData.put("title", push.getTitle());
        jsonData.put("message", push.getMessage());
        jsonData.put("customData", toJSON(push.getCustomData()));
        jsonData.put("badge", push.getBadge());
        jsonData.put("link", push.getLink());
        jsonData.put("media", push.getMedia());
        jsonData.put("sound", push.getSound());
        jsonData.put("id", push.getId());
        jsonData.put("actionIndex", startingIntent.getIntExtra(PushHandler.EXTRA_ACTION_INDEX, -100));

        return jsonData;
    }

    // helper function, ? -> JSON value
    public static Object toJSON(final Object object) throws JSONException {
        // Only HashMap instances become a JSONObject, with keys converted by toString; for example
        // {"a": [1, 2]} becomes a JSONObject holding the JSONArray [1, 2].
        if (object instanceof HashMap) {
            final JSONObject json = new JSONObject();
            final HashMap map = (HashMap) object;
            for (final Object key : map.keySet()) {
                json.put(key.toString(), toJSON(map.get(key)));
            }
            return json;
        } else if (object instanceof Iterable) {
            final JSONArray json = new JSONArray();
            for (final Object value : ((Iterable) object)) {
                json.put(toJSON(value));
            }
            return json;
        } else {
            // Any other value, including another Map type or null, is returned unchanged for
            // JSONObject.put to handle.
            return object;
        }
    }
}
