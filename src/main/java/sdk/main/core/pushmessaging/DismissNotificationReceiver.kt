/*
 * Handles a dismiss broadcast for a notification. When the action starts with the dismiss prefix
 * and an id is present, it stops that id's timer in TimerNotificationService, cancels the
 * notification, and records a dismissed event through PushHandler.
 */
package sdk.main.core.pushmessaging

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import sdk.main.core.PushHandler

class DismissNotificationReceiver: BroadcastReceiver() {

    override fun onReceive(
        context: Context
        , intent: Intent
    ) {
        val action = intent.action
        // The sender appends the notification id to the action, for example prefix plus 42, so a
        // prefix match is required here.
        if (action?.startsWith(TimerNotificationService.ACTION_DISMISS_NOTIFICATION) == true) {
            val notificationId = intent.getIntExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, -1)

            // -1 is the default from getIntExtra and means no id was sent, so nothing happens.
            if (notificationId == -1) {
                return
            }

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val serviceIntent =
                Intent(context, TimerNotificationService::class.java)
                    .setAction(TimerNotificationService.ACTION_STOP_TIMER)
                    .putExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, notificationId)

            context.startService(serviceIntent)
            notificationManager.cancel(notificationId)
            PushHandler.recordPushDismissedEvent(notificationId.toString(), context)
        }
    }
}
