/*
 * Routes WebView console messages to the optional listener first, and falls back to the platform's
 * default handling.
 */
package sdk.main.core.inappmessaging.display.mraid

import android.webkit.ConsoleMessage

class WebChromeClient(private val mraidListener: MraidListener?) : android.webkit.WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {

        // A null listener or a false result falls through to the default.
        if (mraidListener?.onJSConsole(consoleMessage) == true) {
            return true
        }
        return super.onConsoleMessage(
            consoleMessage
        )
    }
}
