package sdk.main.core.inappmessaging.display.mraid

import sdk.main.core.inappmessaging.display.MraidErrors

/**
 * What the viewport reports to the display that opened it.
 */
interface ViewportHtmlCallbacks {
    fun onWebViewLoaded()

    fun onViewFailed(reason: MraidErrors, message: String?)

    fun onDismiss()

    fun onClicked(data: String?)
}
