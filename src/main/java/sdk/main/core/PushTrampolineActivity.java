/*
 * Sits between a notification and its target. It reads the target intent from the extras, records
 * the click with its action index, and stops and removes a timer notification. It then broadcasts
 * the target within the app's own package under the app's permission and starts the target. It
 * finishes in every case, including when no target intent was attached, so it never stays open.
 */
package sdk.main.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import ir.beltetra.android.sdk.InTrackPush;

import sdk.main.core.pushmessaging.MessageType;
import sdk.main.core.pushmessaging.PushMessage;
import sdk.main.core.pushmessaging.TimerNotificationService;

/**
 * Started by a notification's body or button. It queues the click, tells the app through the
 * secure broadcast, opens the intent the notification carries and closes.
 */
public class PushTrampolineActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent go = getIntent().getParcelableExtra(PushHandler.EXTRA_INTENT);
        if (go != null) {
            // The class loader is set before the nested bundle is read, so the PushMessage
            // Parcelable can be unmarshalled from classes the default loader may not see.
            go.setExtrasClassLoader(InTrackPush.class.getClassLoader());
            Bundle extras = go.getBundleExtra(PushHandler.EXTRA_MESSAGE);
            PushMessage message = extras == null ? null : extras.getParcelable(PushHandler.EXTRA_MESSAGE);
            if (message != null) {
                // A missing action index is recorded as 0.
                PushHandler.recordPushEvent(PushHandler.CLICK_EVENT, message.getId(), go.getIntExtra(PushHandler.EXTRA_ACTION_INDEX, 0));
                // The notification id comes from this activity's own intent, not from the
                // target's; -1 means it is absent, and in that case the timer is left running.
                int notificationId = getIntent().getIntExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, -1);
                if (message.getType() == MessageType.TIMER && notificationId != -1) {
                    startService(new Intent(this, TimerNotificationService.class)
                            .setAction(TimerNotificationService.ACTION_STOP_TIMER)
                            .putExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, notificationId));
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
                }
            }
            // setPackage limits delivery to this app, and receivers must also hold the
            // package-prefixed permission. The broadcast is sent even when no message could be
            // read.
            sendBroadcast(new Intent(PushHandler.SECURE_NOTIFICATION_BROADCAST)
                    .setPackage(getPackageName())
                    .putExtra(PushHandler.EXTRA_INTENT, go), getPackageName() + PushHandler.BROADCAST_PERMISSION);
            ComponentName target = go.resolveActivity(getPackageManager());
            // With the checks on, a target that resolves to no activity, or to another package's
            // activity, is not started. With them off, the target is started as it is and a
            // failure is only logged.
            if (PushHandler.useAdditionalIntentRedirectionChecks && (target == null || !getPackageName().equals(target.getPackageName()))) {
                CoreInternal.sharedInstance().L.w("[PushTrampolineActivity] intent leaves the app, not started");
            } else {
                try {
                    startActivity(go);
                } catch (ActivityNotFoundException e) {
                    CoreInternal.sharedInstance().L.e("[PushTrampolineActivity] nothing opens the notification's intent: " + e.getMessage());
                }
            }
        }
        finish();
    }
}
