package sdk.main.core.inappmessaging.display

import android.util.DisplayMetrics

import androidx.compose.ui.unit.Dp
import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.view.ViewTreeObserver
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import sdk.main.core.inappmessaging.display.mraid.Orientation

data class Dimension(
    val value: Float?,
    val unit: UnitType?,
) {
    /**
     * It converts `pixel`, `dp` and `percent` values to `dp`.
     * `useWidth` parameter is ignored for `pixel` and `dp` units. For other units, it is used to determine if the width and or height should be used for the conversion.
     */
    fun toDp(metrics: DisplayMetrics, useWidth: Boolean = true): Dp =
        value?.let { value ->
            when (unit) {
                UnitType.PX -> pxToDp(value, metrics)
                UnitType.DP -> Dp(value)
                // Example: 50% of a 1080 px width at density 2.625 is 540 px, which is about 205.7
                // dp.
                UnitType.PERCENT -> {
                    pxToDp(percentToPx(value, metrics, useWidth), metrics)
                }
                else -> Dp(0f)
            }
        } ?: Dp(0f)

    /**
     * A null value ranks below any non-null one, and two nulls are equal.
     */
    fun compareTo(other: Dimension, metrics: DisplayMetrics, useWidth: Boolean): Int {
        return if (this.value == null && other.value == null) {
            0
        } else if (this.value == null) {
            -1
        } else if (other.value == null) {
            1
        } else {
            // Both sides are compared in dp, so PX, DP and PERCENT values can be mixed.
            toDp(metrics, useWidth).compareTo(other.toDp(metrics, useWidth))
        }
    }

    // Value-based, like equality.
    override fun hashCode(): Int = java.util.Objects.hash(value, unit)
}

/**
 * Example: 25% with useWidth false on a 2400 px tall screen gives 600 px.
 */
internal fun percentToPx(percent: Float, metrics: DisplayMetrics, useWidth: Boolean): Float {
    val percentOfWhole = percent / 100
    val pixels = if (useWidth) {
        metrics.widthPixels
    } else {
        metrics.heightPixels
    }

    return percentOfWhole * pixels
}

/**
 * DP =  px / (dpi / 160)
 */
internal fun pxToDp(px: Float, metrics: DisplayMetrics): Dp =
    Dp(px / metrics.density)

internal fun Resources.isSmartPhone(): Boolean {
    // A smallest width of 600 dp is the usual phone/tablet boundary, and it does not change with
    // rotation.
    return this.configuration.smallestScreenWidthDp < 600
}

internal fun Resources.getStatusBarSizeDp(): Dp {
    return getSizeDp("status_bar_height")
}

internal fun Resources.getStatusBarSizePx(): Int {
    return getSizePx("status_bar_height")
}

internal fun Resources.getNavigationBarSizeDp(orientation: Orientation): Dp {
    // On phones in landscape the navigation bar sits at the side, so its width resource is the
    // relevant size.
    val resourceName = when {
        isSmartPhone() && (orientation == Orientation.Landscape || orientation == Orientation.LandscapeReverse) -> {
            "navigation_bar_width"
        }
        else -> "navigation_bar_height"
    }
    return getSizeDp(resourceName)
}

internal fun Resources.getNavigationBarSizePx(orientation: Orientation): Int {
    val resourceName = when {
        isSmartPhone() && (orientation == Orientation.Landscape || orientation == Orientation.LandscapeReverse) -> {
            "navigation_bar_width"
        }
        else -> "navigation_bar_height"
    }
    return getSizePx(resourceName)
}

// Returns the size in dp of the given android dimen resource, or 0 when it does not exist.
internal fun Resources.getSizeDp(resourceName: String): Dp {
    val resourceValue = getSizePx(resourceName)
    return Dimension(resourceValue.toFloat(), UnitType.PX)
        .toDp(this.displayMetrics)
}

// Same as getSizeDp but in px.
internal fun Resources.getSizePx(resourceName: String): Int {
    // getIdentifier returns 0 when the framework does not define this dimen, which maps to a size
    // of 0.
    val resourceId: Int = this.getIdentifier(resourceName, "dimen", "android")
    return if (resourceId > 0) {
        this.getDimensionPixelSize(resourceId)
    } else {
        0
    }
}

// MARK: - Insets Modifier
/**
 * Pads the modifier by the safe drawing insets.
 * Above API 30 it uses `safeDrawingPadding`; otherwise the insets are read from the
 * decor view's root window insets and refreshed on every global layout pass.
 */
@Composable
@SuppressLint("ModifierFactoryExtensionFunction")
public fun Modifier.safeInsetsPadding(
    activity: Activity,
    displayMetrics: DisplayMetrics,
): Modifier {

    var insetPadding: Modifier = this
    // Only API 31 and up use safeDrawingPadding; API 30 and below read the raw insets.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
        insetPadding = insetPadding.safeDrawingPadding()
    } else {
        // Insets are tracked through a global layout listener; missing insets count as zero.
        val insets = remember { mutableStateOf(activity.window.decorView.rootWindowInsets) }
        // Keyed on Unit, so the listener is added once and only removed when this leaves the
        // composition, which keeps it from holding the activity afterwards.
        DisposableEffect(Unit) {
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                // Writing the state recomposes with the new insets after each layout pass.
                insets.value = activity.window.decorView.rootWindowInsets
            }

            activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
            onDispose {
                activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }

        val windowInsets = insets.value
        // Insets come in px and are turned into dp with the given metrics, not the view's own.
        val top = Dimension(windowInsets?.systemWindowInsetTop?.toFloat() ?: 0f, UnitType.PX).toDp(displayMetrics)
        val bottom = Dimension(windowInsets?.systemWindowInsetBottom?.toFloat() ?: 0f, UnitType.PX).toDp(displayMetrics)
        insetPadding = insetPadding.padding(
            start = Dimension(
                windowInsets?.systemWindowInsetLeft?.toFloat() ?: 0f,
                UnitType.PX
            ).toDp(displayMetrics),
            top = top,
            end = Dimension(
                windowInsets?.systemWindowInsetRight?.toFloat() ?: 0f,
                UnitType.PX
            ).toDp(displayMetrics),
            bottom = bottom
        )
    }
    return insetPadding
}
