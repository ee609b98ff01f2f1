package ir.dorravo.referrer

import android.content.Context
import com.google.gson.Gson

/**
 * The referrers stored on this device, one per store, each kept as JSON under the store's name.
 */
class ReferrerStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun getAllReferrerData(): List<ReferrerData> =
        preferences.all.values.map { Gson().fromJson(it as String, ReferrerData::class.java) }

    companion object {
        const val PREFERENCES = "ir.dorravo.referrer"
    }
}
