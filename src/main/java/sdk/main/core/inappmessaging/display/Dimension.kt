package sdk.main.core.inappmessaging.display

import android.util.DisplayMetrics

import androidx.compose.ui.unit.Dp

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
