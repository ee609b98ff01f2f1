/*
 * Holds how an in-app message is placed: a position, a fallback viewport metric, a list of
 * responsive metrics with breakpoint widths, and an optional overlay. fromString builds it from
 * JSON through Gson, and toString writes it back the same way. At display time
 * getFinalViewportMetric chooses which metric applies for the current window width.
 */
package sdk.main.core.inappmessaging.display

import android.util.DisplayMetrics

import com.google.gson.Gson

data class Configuration(
    var position: ViewportPosition? = ViewportPosition.CENTER,
    var fallbackMetric: ViewportMetrics? = ViewportMetrics(),
    var responsiveMetrics: List<ViewportMetrics>? = mutableListOf(),
    var overlay: Overlay? = null,
) {
    /**
     * Gives a new responsive list that holds the same metric objects, plus copies of the fallback
     * metric and the overlay.
     */
    fun copy(): Configuration {
        return Configuration(
            position,
            fallbackMetric?.copy(),
            responsiveMetrics?.toMutableList(),
            overlay?.let { Overlay(it.getColor(), it.getOpacity(), it.isDismissible) },
        )
    }

    fun getFinalViewportMetric(windowWidth: Dimension, metrics: DisplayMetrics): ViewportMetrics? =
        this.responsiveMetrics?.firstOrNull { responsiveMetric ->
            if (responsiveMetric.breakpointWidth != null) {
                // The first match wins, so list order matters. For a 400dp window with breakpoints
                // 360, 480 and 600, the result is 480.
                windowWidth.compareTo(responsiveMetric.breakpointWidth!!, metrics, true) <= 0
            } else {
                // Metrics without a breakpoint are skipped and never chosen.
                false
            }
        } ?: this.fallbackMetric

    // Field-by-field comparison that reports a NullPointerException as "not equal".
    fun isEqual(o: Any?): Boolean {
        if (this === o) return true
        if (o == null) return false
        if (o::class != Configuration::class) return false
        return try {
            val configuration: Configuration = o as Configuration
            position == configuration.position
                    && overlay == configuration.overlay
                    && fallbackMetric == configuration.fallbackMetric
                    && responsiveMetrics == configuration.responsiveMetrics
        } catch (e: NullPointerException) {
            false
        }
    }

    override fun toString(): String =
        Gson().toJson(this)

    fun shouldShowOverlay(): Boolean = overlay != null

    companion object {
        // Parses config string into a custom Configuration object
        fun fromString(jsonString: String): Configuration? = try {
            if (jsonString.isBlank()) {
                null
            } else {
                Gson().fromJson(jsonString, Configuration::class.java)
            }
        } catch (ex: Exception) {
            // Malformed JSON or a type mismatch yields null instead of throwing.
            null
        }
    }
}
