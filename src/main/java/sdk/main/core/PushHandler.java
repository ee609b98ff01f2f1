/*
 * Static entry points for push notifications. init records the provider and, on Android O and
 * later, creates the high-importance channel that both plain and timer notifications use. A token
 * refresh is stored in DeviceInfo and the preferences, and queued as a push_token event.
 * displayMessage chooses between a plain notification and a timer handed to
 * TimerNotificationService, and either way it records a delivery. Deliveries, clicks and
 * dismissals all go through recordPushEvent, which skips the event when the SDK is not
 * initialized.
 */
package sdk.main.core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import ir.beltetra.android.sdk.InTrackPush;

import java.util.HashMap;
import java.util.Map;

import sdk.main.core.pushmessaging.CountDownType;
import sdk.main.core.pushmessaging.MessageType;
import sdk.main.core.pushmessaging.NotificationUtils;
import sdk.main.core.pushmessaging.PushMessage;
import sdk.main.core.pushmessaging.TimerNotificationService;
import sdk.main.core.pushmessaging.TimerTemplate;

/**
 * Push notifications: the channel, the messaging token, decoding and showing payloads, and the
 * delivery, click and dismiss events.
 */
public class PushHandler {
    public static final String EXTRA_MESSAGE = "ir.beltetra.android.sdk.PushHandler.EXTRA_MESSAGE";
    public static final String EXTRA_INTENT = "ir.beltetra.android.sdk.PushHandler.EXTRA_INTENT";
    public static final String EXTRA_ACTION_INDEX = "ir.beltetra.android.sdk.PushHandler.EXTRA_ACTION_INDEX";
    public static final String SECURE_NOTIFICATION_BROADCAST = "ir.beltetra.android.sdk.PushHandler.SECURE_NOTIFICATION_BROADCAST";
    /**
     * Appended to the app's package name to form the permission the click broadcast is sent under.
     */
    public static final String BROADCAST_PERMISSION = ".PushHandler.BROADCAST_PERMISSION";
    /**
     * This id names the channel created in init; the timer path passes the same id to
     * TimerNotificationService.
     */
    static final String CHANNEL_ID = "intrack_push";
    static final String MESSAGING_METHOD_KEY = "intrack.push.messaging_method";
    static final String DELIVERY_EVENT = "push_delivery";
    static final String CLICK_EVENT = "push_click";
    static final String DISMISS_EVENT = "push_dismiss";

    /**
     * When true, a notification click starts no intent that resolves outside the app.
     */
    public static boolean useAdditionalIntentRedirectionChecks = false;
    /**
     * Defaults to FCM. The two-argument init overwrites it, and the one-argument onTokenRefresh
     * uses whatever value it holds at the time.
     */
    private static CoreProxy.MessagingProvider messagingProvider = CoreProxy.MessagingProvider.FCM;

    public static void init(Application application, CoreProxy.MessagingProvider provider) {
        // The provider is set before delegating, so the log line in init already shows the new
        // value.
        messagingProvider = provider;
        init(application);
    }

    public static void init(Application application) {
        CoreInternal.sharedInstance().L.d("[PushHandler] init, provider " + messagingProvider
                + ", additional intent redirection checks " + useAdditionalIntentRedirectionChecks);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O on; on earlier versions the builder's channel id
            // is ignored.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public static void onTokenRefresh(String token) {
        onTokenRefresh(token, messagingProvider);
    }

    /**
     * Stores the token and its provider and queues them for the server.
     */
    public static void onTokenRefresh(String token, CoreProxy.MessagingProvider provider) {
        CoreInternal core = CoreInternal.sharedInstance();
        DeviceInfo.setPushKey(token);
        DeviceInfo.setPushProvider(provider);
        // The provider is stored as its enum ordinal and parsed back by getLastMessagingMethod, so
        // reordering the enum would change what the stored values mean.
        core.config_.sharedPref.setPreference(MESSAGING_METHOD_KEY, String.valueOf(provider.ordinal()));
        core.events().recordSystemEvent("push_token", DeviceInfo.getPushMetrics());
    }

    /**
     * Returns the ordinal of the provider of the last token refresh, or -1 when there was none.
     */
    public static int getLastMessagingMethod(Context context) {
        String method = new SharedPref(context, CoreInternal.sharedInstance().L).getPreference(MESSAGING_METHOD_KEY);
        // Only a missing value maps to -1; any stored text is parsed as it is.
        return method == null ? -1 : Integer.parseInt(method);
    }

    public static PushMessage decodeMessage(Map<String, String> data) {
        return new InTrackPush.Message(data);
    }

    /**
     * Posts the message, or hands a timer message to TimerNotificationService, and queues its
     * delivery. A message with neither title nor text is not shown; the app name stands in for a
     * missing title. The click opens the given intent, else the message's link, else the app.
     */
    public static boolean displayMessage(Context context, PushMessage message, String appName, int smallIcon, Intent intent) {
        // The message is skipped only when both title and text are empty; either one is enough to
        // show it. A skipped message records no delivery.
        if (TextUtils.isEmpty(message.getTitle()) && TextUtils.isEmpty(message.getMessage())) {
            CoreInternal.sharedInstance().L.w("[PushHandler] message has no title and no text, not shown");
            return false;
        }
        int notificationId = notificationId(message.getId());
        Intent go = intent;
        // A link is used only when the caller passed no intent; if there is neither, go stays null
        // and the choice is left to NotificationUtils.
        if (go == null && message.getLink() != null) {
            go = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getLink()));
        }
        TimerTemplate timer = message.getTimerTemplate();
        if (message.getType() == MessageType.TIMER && timer != null) {
            // With END_TIME, the duration is the end time in milliseconds minus now, so an end
            // time of 5000 at a current time of 2000 gives 3000. Otherwise the stored duration is
            // used, and a missing one becomes 0.
            long duration = timer.getCountDownType() == CountDownType.END_TIME
                    ? Long.parseLong(timer.getEndTime()) - UtilsTime.currentTimestampMs()
                    : (timer.getDuration() == null ? 0L : timer.getDuration());
            // The same value is sent as both the timer length and the progress length; the service
            // shows the notification itself, so nothing is posted on this path.
            ContextCompat.startForegroundService(context, new Intent(context, TimerNotificationService.class)
                    .putExtra(TimerNotificationService.EXTRA_NOTIFICATION, message)
                    .putExtra(TimerNotificationService.EXTRA_NOTIFICATION_INTENT, go)
                    .putExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, notificationId)
                    .putExtra(TimerNotificationService.EXTRA_SMALL_ICON, smallIcon)
                    .putExtra(TimerNotificationService.EXTRA_CHANNEL_ID, CHANNEL_ID)
                    .putExtra(TimerNotificationService.EXTRA_TIMER_DURATION, duration)
                    .putExtra(TimerNotificationService.EXTRA_PROGRESS_DURATION, duration));
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(TextUtils.isEmpty(message.getTitle()) ? appName : message.getTitle())
                    .setContentText(message.getMessage())
                    .setNumber(message.getBadge())
                    .setOngoing(message.getSticky())
                    .setAutoCancel(true);
            if (message.getSound() != null) {
                // The literal "default" selects the system's default notification sound; any other
                // value is parsed as a sound URI.
                builder.setSound("default".equals(message.getSound()) ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(message.getSound()));
            }
            // The click action and the buttons are attached before build, with the same
            // notification id that is posted below.
            NotificationUtils.INSTANCE.setNotificationClickAction(context, builder, message, notificationId, go);
            NotificationUtils.INSTANCE.setNotificationButtons(context, builder, message, notificationId, go);
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        }
        // The delivery is recorded on both paths, after the notification is posted or the service
        // is started.
        recordPushEvent(DELIVERY_EVENT, message.getId(), null);
        return true;
    }

    /**
     * A numeric push id is its own notification id, so the dismiss event carries the push id.
     */
    static int notificationId(String pushId) {
        // Without a push id, the current time is used, cast to an int, which keeps its low 32
        // bits.
        if (pushId == null) {
            return (int) UtilsTime.currentTimestampMs();
        }
        try {
            // For example, "42" gives 42, while "abc" is not a number and falls back to its String
            // hash, so the same non-numeric id always maps to the same notification.
            return Integer.parseInt(pushId);
        } catch (NumberFormatException e) {
            return pushId.hashCode();
        }
    }

    public static void recordPushDismissedEvent(String id, Context context) {
        recordPushEvent(DISMISS_EVENT, id, null);
    }

    static void recordPushEvent(String key, String id, Integer actionIndex) {
        CoreInternal core = CoreInternal.sharedInstance();
        // Before init, the event is neither queued nor kept for later; it is only logged as a
        // warning.
        if (!core.isInitialized()) {
            core.L.w("[PushHandler] SDK not initialized, " + key + " not recorded");
            return;
        }
        Map<String, Object> segmentation = new HashMap<>();
        segmentation.put("id", id);
        // actionIndex is added only when a caller supplies one; delivery and dismiss pass null and
        // carry just the id.
        if (actionIndex != null) {
            segmentation.put("actionIndex", actionIndex);
        }
        core.events().recordSystemEvent(key, segmentation);
    }
}
