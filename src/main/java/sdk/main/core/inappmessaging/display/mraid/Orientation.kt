/*
 * Translates between uppercase orientation labels, Android screen-orientation constants and an
 * activity's current orientation. Each entry pairs its label with an ActivityInfo constant, and
 * both lookups fall back to Unspecified instead of null.
 */
package sdk.main.core.inappmessaging.display.mraid

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.Surface

enum class Orientation(val label: String, val androidOrientation: Int) {
    Portrait("PORTRAIT",
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    PortraitReverse("PORTRAIT_REVERSE",
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
    Landscape("LANDSCAPE",
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    LandscapeReverse("LANDSCAPE_REVERSE",
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
    Unspecified("UNSPECIFIED",
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    companion object {
        fun fromAndroidActivity(activity: Activity): Orientation {

            // The configuration orientation alone cannot tell normal from reversed, so it is
            // paired with the display rotation.
            val rotation = activity.windowManager.defaultDisplay.rotation
            val orientation: Int = activity.resources.configuration.orientation
            // Any other pairing, such as portrait with ROTATION_90, gives Unspecified.
            return when {
                orientation == Configuration.ORIENTATION_PORTRAIT && rotation == Surface.ROTATION_0 ->
                    Portrait
                orientation == Configuration.ORIENTATION_PORTRAIT && rotation == Surface.ROTATION_180 ->
                    PortraitReverse
                orientation == Configuration.ORIENTATION_LANDSCAPE && rotation == Surface.ROTATION_90 ->
                    Landscape
                orientation == Configuration.ORIENTATION_LANDSCAPE && rotation == Surface.ROTATION_270 ->
                    LandscapeReverse
                else -> Unspecified
            }
        }

        fun fromString(label: String?): Orientation {
            // Blank labels such as spaces, like unmatched ones, give Unspecified, so callers never
            // receive null.
            if (label.isNullOrBlank()) {
                return Unspecified
            }
            return entries.firstOrNull { it.label.equals(label, ignoreCase = true) } ?: Unspecified
        }
    }
}
