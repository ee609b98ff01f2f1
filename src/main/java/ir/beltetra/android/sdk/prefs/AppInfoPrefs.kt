package ir.beltetra.android.sdk.prefs

import android.content.Context

/**
 * The app version the SDK saw last, to tell an update apart from the first run.
 */
class AppInfoPrefs(context: Context) : PrefsWrapper(context) {
    var latestAppVersionCode by intPref(defaultValue = -1)
    var latestAppVersionName by stringPref()
}
