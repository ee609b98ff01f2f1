package sdk.main.core.pushmessaging

import androidx.annotation.Keep

/**
 * Configuration for a timer/countdown display within a push notification.
 * When included in a [PushMessage], the notification shows a live countdown timer
 * rendered via RemoteViews with Chronometer/ProgressBar.
 */
@Keep
internal data class TimerTemplate(
    /** Visual style of the timer. Controls which layout and RemoteViews are used. */
    val type: TimerType?,
    /** Kind of countdown. */
    val countDownType: CountDownType?,
    /** Duration of the timer. */
    val duration: Long?,
    /** End time of the timer as a string. */
    val endTime: String?,
    /** Hex color code for the timer text (e.g. "#E74C3C"). */
    val timeColor: String?,
    /** Hex color code for the progress bar. Only effective when [type] is [TimerType.PROGRESS_BAR]. */
    val progressBarColor: String?,
)
