package sdk.main.core.inappmessaging.display.mraid.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import sdk.main.core.inappmessaging.display.Dimension
import sdk.main.core.inappmessaging.display.UnitType

internal object ViewUtil {
    /**
     * The screen's width and height, in px.
     */
    fun getScreenSizeAsPixels(activity: Activity): Array<Dimension> {
        val metrics = activity.resources.displayMetrics
        return arrayOf(
            Dimension(metrics.widthPixels.toFloat(), UnitType.PX),
            Dimension(metrics.heightPixels.toFloat(), UnitType.PX)
        )
    }

    fun removeChildFromParent(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * The activity the view is shown in, found through its parents; else the view's own context.
     */
    fun getTopContext(view: View): Context {
        var parent = view.parent
        while (parent is View) {
            if (parent.context is Activity) return parent.context
            parent = parent.parent
        }
        return view.context
    }
}
