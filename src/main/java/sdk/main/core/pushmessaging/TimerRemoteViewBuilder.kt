/*
 * Collects an optional title, message, colors and duration through chained setters, then build
 * inflates RemoteViews from the given layout and applies each part in turn. Text that was never
 * set leaves the layout's own text in place, and colors are hex strings passed to
 * Color.parseColor. The same instance can be built again, and each call creates fresh RemoteViews
 * from the current fields.
 */
package sdk.main.core.pushmessaging

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews

import androidx.annotation.LayoutRes

import ir.beltetra.android.sdk.R

internal class TimerRemoteViewBuilder(
    @LayoutRes private val layoutId: Int,
) {
    private var title: String? = null
    private var message: String? = null
    private var chronometerTextColor: String? = null
    private var progressBarColor: String? = null
    private var titleColor: String? = null
    private var messageColor: String? = null
    private var countdownDuration: Long = 0L

    fun setTitle(title: String?): TimerRemoteViewBuilder {
        this.title = title
        return this
    }

    fun setTitleColor(titleColor: String?): TimerRemoteViewBuilder {
        this.titleColor = titleColor
        return this
    }

    fun setMessage(message: String?): TimerRemoteViewBuilder {
        this.message = message
        return this
    }

    fun setMessageColor(messageColor: String?): TimerRemoteViewBuilder {
        this.messageColor = messageColor
        return this
    }

    fun setChronometerTextColor(chronometerTextColor: String?): TimerRemoteViewBuilder {
        this.chronometerTextColor = chronometerTextColor
        return this
    }

    fun setProgressBarColor(progressBarColor: String?): TimerRemoteViewBuilder {
        this.progressBarColor = progressBarColor
        return this
    }

    fun setCountdownDuration(countdownDuration: Long): TimerRemoteViewBuilder {
        this.countdownDuration = countdownDuration
        return this
    }

    /**
     * Each configuration step only adds actions to the new RemoteViews and none reads the results
     * of another, so their order has no effect.
     */
    fun build(context: Context): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, layoutId)
        titleConfiguration(remoteViews)
        descriptionConfiguration(remoteViews)
        chronometerConfiguration(remoteViews)
        progressBarConfiguration(remoteViews)
        return remoteViews
    }

    private fun titleConfiguration(remoteViews: RemoteViews) {
        title?.also { title ->
            remoteViews.setTextViewText(
                R.id.title,
                title
            )
            // The title color is applied only when a title is set, so a color alone leaves the
            // title untouched.
            this.titleColor?.let { titleColor ->
                remoteViews.setTextColor(
                    R.id.title,
                    Color.parseColor(titleColor)
                )
            }
        }
    }

    private fun descriptionConfiguration(remoteViews: RemoteViews) {
        message?.also { description ->
            remoteViews.setTextViewText(
                R.id.description,
                description
            )
            // The same rule as the title holds here: messageColor takes effect only when a message
            // is set.
            this.messageColor?.let { messageColor ->
                remoteViews.setTextColor(
                    R.id.description,
                    Color.parseColor(messageColor)
                )
            }
        }
    }

    private fun chronometerConfiguration(remoteViews: RemoteViews) {
        chronometerTextColor?.let { color ->
            remoteViews.setTextColor(
                R.id.chronometer,
                Color.parseColor(color)
            )
        }
        // Count-down mode is always switched on, whether or not a color was set, so the
        // chronometer counts toward its base.
        remoteViews.setChronometerCountDown(R.id.chronometer, true)
    }

    private fun progressBarConfiguration(remoteViews: RemoteViews) {
        // RemoteViews.setColorStateList exists only from API 31, so on older releases
        // progressBarColor is ignored and the bar keeps its layout tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            progressBarColor?.let { color ->
                remoteViews.setColorStateList(
                    R.id.notification_progressBar,
                    "setProgressTintList",
                    ColorStateList.valueOf(Color.parseColor(color))
                )
            }

        }
    }
}
