/*
 * Lists the timer notification styles, each tied to the layout resource inflated for it.
 */
package sdk.main.core.pushmessaging

import androidx.annotation.Keep
import androidx.annotation.LayoutRes

import ir.beltetra.android.sdk.R

/**
 * Visual style for the timer push notification.
 */
@Keep
internal enum class TimerType(
    @LayoutRes
    val timerLayoutResId: Int
) {
    PLAIN(R.layout.layout_timer),
    PROGRESS_BAR(R.layout.layout_timer_progress),
    BIG(R.layout.layout_timer_large);

    companion object {
        /**
         * Matching ignores case, so "big" gives BIG; null gives null, and any unknown name falls
         * back to PLAIN.
         */
        fun fromString(value: String?): TimerType? = try {
            value?.uppercase()?.let { valueOf(it) }
        } catch (ignore: IllegalArgumentException) {
            PLAIN
        }
    }
}
