/*
 * Collects SDK, platform, app and ad-tracking details into one data object, filling each default
 * from CoreProxy when an instance is built, and serializes it to JSON.
 */
package sdk.main.core.inappmessaging.display.mraid

import com.google.gson.Gson
import sdk.main.core.CoreProxy

data class MraidEnvironment(
    val version: String = "3.0",
    var sdk: String = CoreProxy.getSdkName(),
    var sdkVersion: String = CoreProxy.getSdkVersion(),
    var sdkVersionCode: Long = CoreProxy.getSDKVersionCode(),
    var platform: String = CoreProxy.getOS(),
    var platformVersion: String = CoreProxy.getOSVersion(),
    var platformVersionCode: Long = CoreProxy.getOSVersionCode(),
    var appId: String = CoreProxy.getPackageName(),
    var ifa: String = CoreProxy.getIFA(),
    var limitAdTracking: Boolean = CoreProxy.isTrackingLimitedEnabled(),
    var coppa: Boolean = CoreProxy.isCoppaEnabled()
) {
    fun toJSON(): String {
        val gson = Gson()
        // Gson names each JSON key after its property, so renaming a property changes the output.
        return gson.toJson(this)
    }
}
