/*
 * Runs a foreground service that shows push notifications with a live countdown. handleIntent
 * unpacks each start intent and passes a PushMessage, ids, channel and durations to
 * createAndStartTimer. That method builds a notification around a custom RemoteViews, stores the
 * timer, builder and views in activeTimers under the notification id, and starts a CountDownTimer.
 * Each second the timer edits the same RemoteViews and reposts it through showNotification, which
 * looks the builder up in activeTimers, so an entry must exist before anything is posted. The
 * service stops itself when the last timer finishes or is stopped with ACTION_STOP_TIMER.
 */
package sdk.main.core.pushmessaging

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.SystemClock
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import ir.beltetra.android.sdk.R

import kotlin.math.max

import sdk.main.core.hasSelfPermission

internal class TimerNotificationService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private data class TimerNotification(
        val timer: CountDownTimer,
        val builder: NotificationCompat.Builder,
        val remoteViews: RemoteViews,
        val message: PushMessage,
    )

    /**
     * Holds at most one timer per notification id, and an empty map is the signal for the service
     * to stop itself.
     */
    private val activeTimers = mutableMapOf<Int, TimerNotification>()

    override fun onDestroy() {
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        activeTimers.values.forEach { it.timer.cancel() }
        activeTimers.clear()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (intent != null && action == ACTION_STOP_TIMER) {
            val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
            // A stop intent without an id reads as -1 and changes nothing, but it still returns
            // without starting a timer.
            if (notificationId != -1) {
                activeTimers[notificationId]?.timer?.cancel()
                activeTimers.remove(notificationId)
                if (activeTimers.isEmpty())
                    stopSelf()
            }
            return START_NOT_STICKY
        }
        if (intent != null) {
            handleIntent(intent)
        }
        // With START_STICKY a killed service may be recreated with a null intent, and the null
        // check above skips it, so no timer starts.
        return START_STICKY
    }

    private fun handleIntent(intent: Intent) {
        // From API 33 the message is read with the typed getParcelableExtra, while older releases
        // use the untyped one.
        val notification =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(
                EXTRA_NOTIFICATION,
                PushMessage::class.java
            )
            else intent.getParcelableExtra<PushMessage>(EXTRA_NOTIFICATION)
        val notificationIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(
                EXTRA_NOTIFICATION_INTENT,
                Intent::class.java
            )
            else intent.getParcelableExtra<Intent>(EXTRA_NOTIFICATION_INTENT)
        // Missing extras fall back to id 0, icon 0 and durations of 0 ms.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        val smallIcon = intent.getIntExtra(EXTRA_SMALL_ICON, 0)
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID)
        val timerDuration = intent.getLongExtra(EXTRA_TIMER_DURATION, 0L)
        val progressBarDuration = intent.getLongExtra(EXTRA_PROGRESS_DURATION, 0L)

        // Without a message or a channel id the intent is dropped silently.
        if (notification != null && channelId != null) {
            // A repeated id replaces its timer, and the old timer is cancelled first so two timers
            // never post to the same notification.
            activeTimers[notificationId]?.timer?.cancel()
            activeTimers.remove(notificationId)
            createAndStartTimer(
                notificationId,
                notification,
                notificationIntent,
                smallIcon,
                channelId,
                timerDuration,
                progressBarDuration,
            )
        }
    }

    private fun createAndStartTimer(
        notificationId: Int,
        message: PushMessage,
        intent: Intent?,
        smallIcon: Int,
        channelId: String,
        timerDuration: Long,
        progressDuration: Long,
    ) {
        val builder = NotificationCompat.Builder(this, channelId)
            .setAutoCancel(true)
            .setSmallIcon(smallIcon)
            .setContentText(message.message)
            .setContentTitle(message.title)
            .setTicker(message.message)
            .setOngoing(message.sticky)
        // The builder keeps this RemoteViews instance, so later edits made in onTick appear each
        // time the builder is rebuilt.
        val remoteViews = createRemoteViews(message = message, timerDuration)
        builder.setCustomContentView(remoteViews)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
        NotificationUtils.setNotificationButtons(
            context = this,
            builder = builder,
            pushMessage = message,
            notificationId = notificationId,
            intent = intent,
        )
        NotificationUtils.setNotificationClickAction(
            context = this,
            builder = builder,
            pushMessage = message,
            notificationId = notificationId,
            intent = intent,
        )
        // Wall-clock end of the progress bar, fixed before the timer starts; it spans
        // progressDuration, which can differ from timerDuration.
        val endTime = System.currentTimeMillis() + progressDuration
        val countDownTimer = createCountDownTimer(
            notificationId = notificationId,
            timerDuration = timerDuration,
            progressBarDuration = progressDuration,
            progressBarEndTime = endTime,
            remoteViews = remoteViews,
            message = message,
        )
        // Stored before posting because showNotification looks the builder up here and does
        // nothing without an entry.
        activeTimers[notificationId] = TimerNotification(
            timer = countDownTimer,
            builder = builder,
            remoteViews = remoteViews,
            message = message,
        )
        countDownTimer.start()
        showNotification(notificationId)
        startForeground(notificationId, builder.build())
    }

    private fun createCountDownTimer(
        notificationId: Int,
        timerDuration: Long,
        progressBarDuration: Long,
        progressBarEndTime: Long,
        remoteViews: RemoteViews,
        message: PushMessage,
    ): CountDownTimer {
        return object : CountDownTimer(timerDuration, DateUtils.SECOND_IN_MILLIS) {
            override fun onTick(millisUntilFinished: Long) {
                // The chronometer base is set to the moment of expiry in elapsedRealtime terms, so
                // counting down it shows the time left; with 90,000 ms left the base lies 90 s
                // ahead and it shows 01:30.
                val updatedTime = SystemClock.elapsedRealtime() + millisUntilFinished
                remoteViews.setChronometer(R.id.chronometer, updatedTime, null, true)
                if (message.timerTemplate?.type == TimerType.PROGRESS_BAR) {
                    // Percentage of the progress window still left, clamped at 0: with
                    // progressDuration 60,000 and 15,000 ms to the end time, 15,000 * 100 / 60,000
                    // gives 25.
                    val progress =
                        (max(0L, progressBarEndTime - System.currentTimeMillis()) * 100 / progressBarDuration).toInt()
                    remoteViews.setProgressBar(
                        R.id.notification_progressBar,
                        100,
                        progress,
                        false
                    )
                }
                // Integer division hides the hour label below one hour: 3,599,999 ms gives 0 and
                // GONE, while 3,600,000 gives 1 and VISIBLE.
                remoteViews.setViewVisibility(
                    R.id.hourLabel,
                    if (millisUntilFinished / DateUtils.HOUR_IN_MILLIS < 1) View.GONE else View.VISIBLE
                )
                showNotification(notificationId)
            }

            override fun onFinish() {
                // With the base set to now and counting stopped, the chronometer freezes at zero,
                // and the bar is emptied as well.
                remoteViews.setChronometer(R.id.chronometer, SystemClock.elapsedRealtime(), null, false)
                remoteViews.setViewVisibility(R.id.hourLabel, View.GONE)
                remoteViews.setProgressBar(R.id.notification_progressBar, 100, 0, false)
                showNotification(notificationId)
                // Removal comes after the final post because showNotification needs the entry; the
                // service stops once no timers remain.
                activeTimers.remove(notificationId)
                if (activeTimers.isEmpty()) {
                    stopSelf()
                }
            }
        }
    }

    private fun createRemoteViews(message: PushMessage, countdownDuration: Long): RemoteViews {
        val timerTemplate = message.timerTemplate
        // Without a timer type the plain layout is inflated with no title, text or colors applied.
        return if (timerTemplate?.type == null) {
            RemoteViews(packageName, R.layout.layout_timer)
        } else {
            TimerRemoteViewBuilder(timerTemplate.type.timerLayoutResId)
                .setTitle(message.title)
                .setTitleColor(message.titleColor)
                .setMessage(message.message)
                .setMessageColor(message.messageColor)
                .setChronometerTextColor(timerTemplate.timeColor)
                .setProgressBarColor(
                    timerTemplate.progressBarColor
                        .takeIf { TimerType.PROGRESS_BAR == timerTemplate.type }
                )
                .setCountdownDuration(countdownDuration)
                .build(applicationContext)
        }
    }

    @SuppressLint("MissingPermission")
    private fun showNotification(notificationId: Int) {
        // Ids no longer in activeTimers, such as after a stop, are not posted again.
        val notification = activeTimers[notificationId] ?: return
        if (hasSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
            NotificationManagerCompat.from(this)
                .notify(notificationId, notification.builder.build().apply {
                    // ONLY_ALERT_ONCE keeps the once-a-second reposts from sounding or vibrating
                    // again, and AUTO_CANCEL lets a tap dismiss the notification.
                    flags = flags or Notification.FLAG_ONLY_ALERT_ONCE or Notification.FLAG_AUTO_CANCEL
                })
        }
    }

    companion object {
        const val EXTRA_NOTIFICATION = "notification"
        const val EXTRA_NOTIFICATION_INTENT = "notification_intent"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val EXTRA_SMALL_ICON = "small_icon"
        const val EXTRA_CHANNEL_ID = "channel_id"
        const val EXTRA_TIMER_DURATION = "timer_duration"
        const val EXTRA_PROGRESS_DURATION = "progress_duration"
        const val ACTION_STOP_TIMER = "action_stop_timer"
        const val ACTION_DISMISS_NOTIFICATION = "action_dismiss_notification_"
    }
}
