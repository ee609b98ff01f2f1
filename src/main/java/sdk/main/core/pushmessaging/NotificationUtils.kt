/*
 * Attaches PendingIntents to a push notification for a body click, one per button, and a delete
 * action. Clicks and button taps open PushTrampolineActivity, and each carries an inner intent
 * from actionIntent holding the message and an action index: 0 for the body and 1..n for buttons.
 * Swiping the notification away, or tapping the timer dismiss button, sends a broadcast to
 * DismissNotificationReceiver. Request codes are derived from the notification id so each
 * notification's intents stay distinct.
 */
package sdk.main.core.pushmessaging

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.NotificationCompat
import sdk.main.core.PushHandler
import sdk.main.core.PushTrampolineActivity

object NotificationUtils {
    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, and FLAG_IMMUTABLE
     * prevents the intent from being modified when it is sent.
     */
    private val pendingIntentFlags =
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    @Suppress("DEPRECATION")
    fun setNotificationClickAction(context: Context, builder: NotificationCompat.Builder, pushMessage: PushMessage, notificationId: Int, intent: Intent?) {
        val clickIntent = Intent(context, PushTrampolineActivity::class.java)
        clickIntent.setPackage(context.packageName)
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        clickIntent.putExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, notificationId)
        if (pushMessage.type == MessageType.TIMER) {
            // For timer messages, a per-id data URI makes intent filter equality differ between
            // notifications, since extras alone do not.
            clickIntent.data = Uri.parse("notification://$notificationId")
        }

        clickIntent.putExtra(PushHandler.EXTRA_INTENT, actionIntent(context, intent, pushMessage, 0))

        // The request code is the notification id, and buttons use id + 1 upward.
        val pendingClick = PendingIntent.getActivity(
            context,
            notificationId,
            clickIntent,
            pendingIntentFlags
        )
        builder.setContentIntent(pendingClick)
    }

    /**
     * Adds buttons to notification and sets PendingIntent for each, handling trampolines.
     */
    fun setNotificationButtons(
        context: Context,
        builder: NotificationCompat.Builder,
        pushMessage: PushMessage,
        notificationId: Int,
        intent: Intent? = null
    ) {
        val size = pushMessage.buttons.size
        for (i in 0 until size) {
            val button: PushMessageButton = pushMessage.buttons[i]
            val buttonIntent = Intent(context, PushTrampolineActivity::class.java)
            buttonIntent.setPackage(context.packageName)
            buttonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // +1 since '0' is the default click action
            val index = i + 1
            buttonIntent.putExtra(PushHandler.EXTRA_INTENT, actionIntent(context, intent, pushMessage, index))

            if (pushMessage.type == MessageType.TIMER) {
                buttonIntent.putExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, notificationId)
                buttonIntent.data = Uri.parse("notification://$notificationId")
            }
            // Example: notification 10 with two buttons uses request codes 11 and 12, with index
            // extras 1 and 2.
            val pendingButtonIntent = PendingIntent.getActivity(
                context,
                notificationId + i + 1, // avoid clash with main notification intent's requestCode
                buttonIntent,
                pendingIntentFlags
            )

            builder.addAction(
                button.icon,
                button.title,
                pendingButtonIntent
            )
        }

        // Dismiss intent; also added as a button for Timer Notifications
        val dismissIntent = Intent(
                context,
                DismissNotificationReceiver::class.java
            )
            .setAction("${TimerNotificationService.ACTION_DISMISS_NOTIFICATION}$notificationId")
            .putExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, notificationId)
            .setData(Uri.parse("notification_dismiss://$notificationId"))

        // This reuses the click's request code, but a broadcast PendingIntent is a different kind
        // from an activity one, so the two do not collide.
        val pendingDismissIntent = PendingIntent.getBroadcast(
            context,
            notificationId,
            dismissIntent,
            pendingIntentFlags
        )

        builder.setDeleteIntent(pendingDismissIntent)

        // Every notification gets the delete intent, but only timer messages with a dismiss label
        // also show it as a button.
        if (pushMessage.type == MessageType.TIMER && pushMessage.dismissLabel != null) {
            builder.addAction(
                0,
                pushMessage.dismissLabel,
                pendingDismissIntent
            ).build()
        }
    }

    private fun actionIntent(
        context: Context,
        intent: Intent?,
        message: PushMessage?,
        index: Int
    ): Intent? {
        // With no intent supplied, the app's launch intent is used, and it may be null. A supplied
        // intent is cloned so each index gets its own copy.
        val pushIntent = if (intent == null) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)
        } else {
            intent.clone() as Intent
        }

        // The message is wrapped in a Bundle under EXTRA_MESSAGE, and the index tells the
        // trampoline which action fired.
        val intentExtras = Bundle()
        intentExtras.putParcelable(PushHandler.EXTRA_MESSAGE, message)
        pushIntent?.putExtra(PushHandler.EXTRA_MESSAGE, intentExtras)
        pushIntent?.putExtra(PushHandler.EXTRA_ACTION_INDEX, index)
        return pushIntent
    }
}
