package ir.dorravo.referrer.di

import android.content.Context
import ir.dorravo.referrer.ReferrerStore

/**
 * The referrer part's component: holds the referrer store.
 */
class ReferrerComponent(context: Context) {
    private val referrer = ReferrerStore(context)

    fun referrer(): ReferrerStore = referrer
}
