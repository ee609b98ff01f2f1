package ir.beltetra.android.sdk.prefs

import android.content.Context
import sdk.main.core.CoreInternal
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Campaign data kept across runs: how often the screens were viewed while each in-app message
 * was held, by message id.
 */
class CampaignDataPrefs(context: Context = CoreInternal.sharedInstance().context_) : PrefsWrapper(context) {
    private val screenViewCounts: HashMap<String, Int> by hashMapPrefs()

    fun screenViewCount(message: IAMMessage): Int = screenViewCounts[message.id] ?: 0

    fun increaseScreenViewCount(message: IAMMessage) {
        val id = message.id ?: return
        screenViewCounts[id] = screenViewCount(message) + 1
    }
}
