package sdk.main.core.inappmessaging.display.internal

import sdk.main.core.CoreInternal

/**
 * The display's logging, through the SDK's log (printed only when logging is enabled).
 */
internal object Logging {
    private val log get() = CoreInternal.sharedInstance().L

    fun logd(message: String) = log.d("[InAppDisplay] $message")

    fun logd(tag: String, message: String) = log.d("[$tag] $message")

    fun logi(message: String) = log.i("[InAppDisplay] $message")

    fun loge(message: String) = log.e("[InAppDisplay] $message")

    fun loge(message: String, throwable: Throwable) = log.e("[InAppDisplay] $message", throwable)
}
