/*
 * Events of the viewport's web page: init and configuration, the start, success or error of an
 * HTML load, clicks, close and unload, script injection and console output.
 */
package sdk.main.core.inappmessaging.display.mraid

import android.webkit.ConsoleMessage
import sdk.main.core.inappmessaging.display.Configuration

/**
 * What the ViewportWebView and its MRAID implementation report to the viewport.
 */
interface MraidListener {
    fun onInitFinished()

    fun onConfigurationUpdated(newConfig: Configuration)

    fun onUnload(shouldDismiss: Boolean)

    fun onStartLoadingHtml()

    fun onHtmlLoaded()

    fun onHtmlError(errorCode: Int?, errorMessage: String?)

    fun onClicked(url: String?)

    fun onClose()

    fun onInjectJavaScript(uri: String)

    fun onJSConsole(message: ConsoleMessage?): Boolean
}
