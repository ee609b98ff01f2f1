package sdk.main.core.inappmessaging.display.mraid

import android.util.DisplayMetrics
import com.google.gson.Gson

/**
 * Data class to contain the metrics to be used on the JavaScript Environment.
 */
data class MraidDisplayMetrics(
    val density: Float,
    val widthPixels: Int,
    val heightPixels: Int

) {

    /**
     * Copies the three values once at construction, so a later display change needs a new
     * instance.
     */
    internal constructor(displayMetrics: DisplayMetrics): this(displayMetrics.density
        , displayMetrics.widthPixels
        , displayMetrics.heightPixels)


    /**
     * Method for parsing the data class to JSON string to be used on the JavaScript
     */
    fun toJSON(): String = Gson().toJson(this)
}
