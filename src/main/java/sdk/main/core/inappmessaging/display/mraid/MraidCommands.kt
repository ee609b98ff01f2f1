/*
 * Builds the JavaScript snippets the SDK loads into a WebView to drive an MRAID-style bridge, as
 * "javascript:" URLs that call functions on window.mraid.util, window.mraid or window. The object
 * holds no state, and each method simply returns a string. Text values that go through escapeJs
 * are wrapped in single quotes. Numbers, booleans, labels and the exposure and volume strings are
 * inserted as they are, so callers must pass text that is already valid JavaScript. The plain
 * constants are shared names for commands, keys, MIME types and file names.
 */
package sdk.main.core.inappmessaging.display.mraid

import sdk.main.core.inappmessaging.display.Configuration
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * This object represents the JS functions responsible for the WebView.
 */
internal object MraidCommands {
    const val UTF_8 = "UTF-8"
    const val URI = "uri"
    const val APP_KEY = "appKey"
    const val AUTH_KEY = "authKey"
    const val DEVICE_ID = "deviceId"
    const val USER_ID = "userId"
    const val TEXT_JS = "text/javascript"
    const val TEXT_HTML = "text/html"
    const val OPEN = "open"
    const val SET_ORIENTATION_PROPERTIES = "setOrientationProperties"
    const val STORE_PICTURE = "storePicture"
    const val PLAY_VIDEO = "playVideo"
    const val INLINE_VIDEO = "inlineVideo"
    const val URL = "url"
    const val MRAID_SCHEME = "mraid://"
    const val CLOSE = "close"
    const val COPY_TO_CLIPBOARD = "copyToClipboard"
    const val RECORD_NATIVE_CLICK_EVENT = "recordNativeClickEvent"
    const val RECORD_INTERNAL_EVENT = "recordNativeEvent"
    const val SET_CONFIGURATION = "setConfiguration"
    /**
     * The backslash is doubled in Kotlin so that the regex sees \?, which matches a literal
     * question mark rather than acting as a quantifier.
     */
    const val REGEX_QUESTION_MARK = "\\?"
    const val ORIENTATION = "orientation"
    const val CREATE_CALENDAR_EVENT = "createCalendarEvent"
    const val MRAID_MINIFIED_FILE_NAME = "mraid.min.js"
    const val AUDIO_VOLUME_CHANGE = "audioVolumeChange"
    const val JS = "javascript:"
    const val VIDEO_MP4 = "video/mp4"
    const val HTTP = "http"
    const val UNLOAD = "unload"
    const val ENABLE = "enable"
    const val DEEPLINK = "deeplink"
    /**
     * The prefixes are joined to a call, so JS_INJECT_MRAID_UTIL_COMMAND plus "pageFinished()"
     * gives "javascript:window.mraid.util.pageFinished()".
     */
    private const val JS_INJECT_MRAID_COMMAND = "${JS}window.mraid."
    private const val JS_INJECT_MRAID_UTIL_COMMAND = "${JS}window.mraid.util."
    private const val JS_INJECT_WINDOW_COMMAND = "${JS}window."
    private const val UNDEFINED = "undefined"

    /**
     * Escapes a value so it can be placed safely inside a single-quoted JS string literal.
     */
    private fun escapeJs(value: String): String = value
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r")

    fun setCurrentAppOrientation(orientation: Orientation)
            = "$JS_INJECT_MRAID_UTIL_COMMAND" +
                    "setCurrentAppOrientation('${orientation.label}')"

    /**
     * A null id sends the bare token undefined. Otherwise the id is escaped and quoted, so O'Brien
     * becomes 'O\'Brien'. Backslashes are escaped first, so the backslashes added for quotes are
     * not doubled again. After the call, window.getUserId is cleared, so the page can receive the
     * value only once.
     */
    fun getUserId(userId: String?): String {
        var statement: String = UNDEFINED

        userId?.let {
            statement = "'${escapeJs(it)}'"
        }

        return "${JS_INJECT_WINDOW_COMMAND}getUserId($statement); window.getUserId = undefined;"
    }

    /**
     * The key is not nullable, so an empty key still arrives as '' rather than undefined.
     */
    fun getAppKey(appKey: String)
            = "${JS_INJECT_WINDOW_COMMAND}getAppKey('${escapeJs(appKey)}'); window.getAppKey = undefined;"

    fun getAuthKey(authKey: String)
            = "${JS_INJECT_WINDOW_COMMAND}getAuthKey('${escapeJs(authKey)}'); window.getAuthKey = undefined;"

    /**
     * Works the same way as getUserId: null gives undefined, and the global function is cleared
     * after the call.
     */
    fun getDeviceId(deviceId: String?): String {
        var statement: String = UNDEFINED

        deviceId?.let {
            statement = "'${escapeJs(it)}'"
        }

        return "${JS_INJECT_WINDOW_COMMAND}getDeviceId($statement); window.getDeviceId = undefined;"
    }


    /**
     * The message's toString() text is escaped and passed as one string argument, which the page
     * must parse itself.
     */
    fun setMessage(message: IAMMessage)
            = "$JS_INJECT_MRAID_UTIL_COMMAND" +
                    "setMessage('${escapeJs(message.toString())}')"

    fun setConfiguration(configuration: Configuration)
            = "${JS_INJECT_MRAID_UTIL_COMMAND}setConfiguration('${escapeJs(configuration.toString())}')"

    fun sizeChangeEvent(configuration: Configuration)
            = "${JS_INJECT_MRAID_UTIL_COMMAND}sizeChangeEvent('${escapeJs(configuration.toString())}')"

    fun pageFinished()
            = "$JS_INJECT_MRAID_UTIL_COMMAND" +
                    "pageFinished()"

    fun readyEvent()
            = "$JS_INJECT_MRAID_UTIL_COMMAND" +
                    "readyEvent()"

    /**
     * Calls window.mraid.close() directly rather than a function under util.
     */
    fun close()
            = "${JS_INJECT_MRAID_COMMAND}$CLOSE()"

    fun setPlacementType(placementType: String)
            = "$JS_INJECT_MRAID_UTIL_COMMAND" +
                    "setPlacementType('${placementType}')"

    fun stateChangeEvent(event: MraidState)
            = "$JS_INJECT_MRAID_UTIL_COMMAND" +
                    "stateChangeEvent('${event.label}')"

    /**
     * The Boolean is inserted as a bare true or false literal, for example
     * setSupports('sms',true).
     */
    fun setSupports(feature: String, enabled: Boolean)
            = "$JS_INJECT_MRAID_UTIL_COMMAND" +
                    "setSupports('$feature',$enabled)"

    /**
     * Floats use Kotlin's formatting, such as 360.0. The metrics JSON from Gson is inserted as an
     * object literal, not as a string.
     */
    fun setScreenSize(width: Float, height: Float, displayMetrics: MraidDisplayMetrics)
            = "$JS_INJECT_MRAID_UTIL_COMMAND" +
                    "setScreenSize($width, $height, ${displayMetrics.toJSON()})"

    fun setMaxSize(width: Float, height: Float)
            = "$JS_INJECT_MRAID_UTIL_COMMAND" +
                    "setMaxSize($width, $height)"

    /**
     * The value is inserted without quotes, so it must already be a JavaScript expression, such as
     * a number.
     */
    fun exposureChangeEvent(exposureVal: String)
            = "$JS_INJECT_MRAID_UTIL_COMMAND" +
                    "exposureChangeEvent($exposureVal)"

    /**
     * Method for injecting the environment.
     */
    fun setEnvironment(env: MraidEnvironment) =
        "$JS_INJECT_WINDOW_COMMAND" +"MRAID_ENV = ${env.toJSON()}"

    fun audioVolumeChangeEvent(volume: String) =
        "$JS_INJECT_MRAID_UTIL_COMMAND" + "audioVolumeChangeEvent($volume)"

}
