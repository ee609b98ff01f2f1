package sdk.main.core.inappmessaging.display.mraid

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.media.AudioManager
import android.media.MediaRouter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.view.WindowInsets
import ir.beltetra.android.sdk.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import sdk.main.core.ClipboardManager
import sdk.main.core.CoreProxy
import sdk.main.core.inappmessaging.display.Configuration
import sdk.main.core.inappmessaging.display.Dimension
import sdk.main.core.inappmessaging.display.UnitType
import sdk.main.core.inappmessaging.display.ViewportMetrics
import sdk.main.core.inappmessaging.display.internal.Logging.logd
import sdk.main.core.inappmessaging.display.internal.Logging.loge
import sdk.main.core.inappmessaging.display.mraid.utils.Hex
import sdk.main.core.inappmessaging.display.mraid.utils.ViewUtil
import sdk.main.core.inappmessaging.display.mraid.utils.W3CEvent

/**
 * One instance serves a single owner web view, and every handler reads from or injects into that
 * owner.
 */
class MRAIDImplementation(private val owner: ViewportWebView) {
    /**
     * Set to true by expand and resize respectively; nothing in this class resets either flag.
     */
    private var expanded = false
    private var resized = false
    /**
     * Set once at the end of webViewFinishedLoading. Until then, audio volume and exposure events
     * are dropped, and later calls to webViewFinishedLoading do nothing.
     */
    private var readyFired = false
    /**
     * Starts as Unspecified, so the first checkOrientationChange that reads a different
     * orientation pushes orientation, max size and screen size to the page.
     */
    private var lastOrientation: Orientation = Orientation.Unspecified
    /**
     * Last exposure JSON built by fireExposureChangeEvent; a new event is injected only when the
     * freshly built string differs from this one.
     */
    private var exposureVal: String = ""
    /**
     * Gates the createCalendarEvent route in dispatchMraidCall; it starts false and this class
     * never sets it.
     */
    private var supportsCalendar: Boolean = false
    /**
     * Set in setSupportsValues when the app holds WRITE_EXTERNAL_STORAGE; gates the storePicture
     * route.
     */
    private var supportsPictureAPI: Boolean = false
    /**
     * The callback and the router are assigned together in startAudioVolumeListener and cleared
     * together in stopAudioVolumeListener, so both being non-null means the listener is
     * registered.
     */
    private var callback: MediaRouter.Callback? = null
    private var mediaRouter: MediaRouter? = null


    companion object {
        /**
         * Reported to the page as the placement type during the first webViewFinishedLoading.
         */
        private const val DEFAULT_PLACEMENT_TYPE = "interstitial"

        /**
         * URL-decodes as UTF-8, so "a%20b+c" becomes "a b c"; the catch keeps input with stray
         * percent signs usable.
         */
        private fun decode(input: String): String {
            return try {
                URLDecoder.decode(input, "UTF-8")
            } catch (e: Exception) {
                // A "%" that starts no escape, as in "50% off", leaves the text as it is.
                input
            }
        }
    }

    /**
     * Answers an "appKey" call by injecting a script that carries CoreProxy's app key; the
     * authKey, deviceId and userId callbacks follow the same pattern.
     */
    private fun appKeyJsCallback() {
        owner.injectJavaScript(MraidCommands.getAppKey(CoreProxy.getAppKey()))
    }

    private fun authKeyJsCallback() {
        owner.injectJavaScript(MraidCommands.getAuthKey(CoreProxy.getAuthKey()))
    }

    /**
     * Reads "text", which optString turns into "" when missing, so a missing or blank text copies
     * nothing; otherwise the URL-decoded text goes to the clipboard.
     */
    private fun copyToClipboard(data: JSONObject?) {
        data ?: return
        val textToCopy = data.optString("text")
        if (!textToCopy.isNullOrBlank()) {
            val decodedText = decode(textToCopy)
            ClipboardManager().copyToClipboard(owner.context, decodedText)
        }
    }

    /**
     * Receives the raw parameter string rather than parsed JSON, because W3CEvent builds itself
     * from it. FLAG_ACTIVITY_NEW_TASK lets the owner's context start the activity. If no calendar
     * app handles the intent, the call is silently ignored.
     */
    private fun createCalendarEvent(data: String?) {
        if (!data.isNullOrBlank()) {
            val w3CEvent: W3CEvent = W3CEvent.createFromJSON(data)
            val intent: Intent
            try {
                intent = w3CEvent.insertIntent
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                owner.context.startActivity(intent)
                logd(owner.context.resources.getString(R.string.create_calendar_event))
            } catch (_: ActivityNotFoundException) {
            }
        }
    }

    /**
     * setPackage limits the target to the host app's own activities. queryIntentActivities
     * confirms at least one handler exists before starting, so an unmatched deeplink is logged
     * instead of throwing.
     */
    private fun deeplink(data: JSONObject?) {
        data ?: return
        val deeplinkString = data.optString("deeplink")
        if (!deeplinkString.isNullOrBlank()) {
            val openUri = Uri.parse(deeplinkString)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = openUri
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setPackage(owner.context.packageName)
            val activities = owner.context.packageManager.queryIntentActivities(intent, 0)
            if (activities.isNotEmpty()) {
                owner.activity.startActivity(intent)
            } else {
                loge("No application found to handle deeplink")
            }
        }
    }

    private fun deviceIdJsCallback() {
        owner.injectJavaScript(MraidCommands.getDeviceId(CoreProxy.getDeviceId()))
    }

    /**
     * Keeps the current configuration but replaces the fallback metric with 100% width and 100%
     * height and empties responsiveMetrics, leaving the full-size fallback as the only metric.
     */
    private fun expand() {
        val configuration = owner.currentConfiguration
        val adjustedConfiguration = configuration.copy(
            fallbackMetric = ViewportMetrics(
                width = Dimension(100f, UnitType.PERCENT),
                height = Dimension(100f, UnitType.PERCENT)
            ),
            responsiveMetrics = ArrayList()
        )

        owner.setConfiguration(adjustedConfiguration)
        expanded = true
    }

    /**
     * Music stream volume as a percentage of its maximum; for example, level 7 of 15 gives 46.67.
     * Returns null when the audio service is unavailable.
     */
    private fun getAudioVolumePercentage(): Double? {
        val audioManager =
            owner.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager? ?: return null

        return 100.0 * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(
            AudioManager.STREAM_MUSIC
        )
    }

    /**
     * Screen width and height in pixels from ViewUtil; the !! asserts that both dimension values
     * are present.
     */
    private fun getScreenSize(): FloatArray {
        return ViewUtil.getScreenSizeAsPixels(owner.activity).let {
            val (width, height) = it
            floatArrayOf(width.value!!, height.value!!)
        }
    }

    /**
     * Passes a non-blank "url" to the owner as an ad click; a missing or blank url does nothing.
     */
    private fun open(data: JSONObject?) {
        data ?: return
        val url = data.optString("url")
        if (!url.isNullOrBlank()) {
            owner.fireAdClicked(url)
        }
    }

    /**
     * Opens the URL-decoded "uri" with ACTION_VIEW typed as video/mp4. If no player is installed,
     * the call is silently ignored, and a missing uri is only logged.
     */
    private fun playVideo(data: JSONObject?) {
        data ?: return
        val videoUrl = data.optString("uri")
        if (!videoUrl.isNullOrBlank()) {
            val playVideo = Intent(Intent.ACTION_VIEW)
            playVideo.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                playVideo.setDataAndType(Uri.parse(decode(videoUrl)), "video/mp4")
                owner.context.startActivity(playVideo)
            } catch (_: UnsupportedEncodingException) {
                logd(owner.context.resources.getString(R.string.unsupported_encoding))
            } catch (_: ActivityNotFoundException) {
            }
        } else {
            logd(owner.context.resources.getString(R.string.play_vide_no_uri))
        }
    }

    /**
     * Unlike open, this method forwards the url even when it is missing, in which case optString
     * supplies an empty string.
     */
    private fun recordClick(data: JSONObject?) {
        data ?: return
        val url = data.optString("url")
        owner.mraidListener?.onClicked(url)
    }

    /**
     * Builds a string map from "attributes", taking each value through optString, so 3 becomes
     * "3", and dropping blank values. For example,
     * {"key":"buy","attributes":{"sku":"a1","note":""}} records "buy" with {sku=a1}.
     */
    private fun recordInternalEvent(data: JSONObject?) {
        data ?: return
        val eventName = data.optString("key")
        val attributes = data.optJSONObject("attributes")
        val attributesMap = HashMap<String, Any>()
        if (attributes != null) {
            for (attributeKey in attributes.keys()) {
                val attributeValue = attributes.optString(attributeKey)
                if (!attributeValue.isNullOrBlank()) {
                    attributesMap[attributeKey] = attributeValue
                }
            }
        }
        // A blank or missing event name records nothing, even when attributes were collected.
        if (eventName.isNullOrBlank()) {
            return
        }

        // When every attribute was blank or absent, the overload without attributes is used.
        if (attributesMap.isNotEmpty()) {
            CoreProxy.recordEvent(eventName, attributesMap)
        } else {
            CoreProxy.recordEvent(eventName)
        }
    }

    /**
     * Takes the raw parameter string. If Configuration.fromString yields null, nothing is applied
     * and resized stays unchanged.
     */
    private fun resize(data: String?) {
        data ?: return
        val newConfiguration = Configuration.fromString(data)
        if (newConfiguration != null) {
            owner.setConfiguration(newConfiguration)
            resized = true
        }
    }

    /**
     * Behaves like resize but also skips blank input and leaves the resized flag alone; close
     * still reverts through owner.isConfigurationChanged.
     */
    private fun setConfiguration(data: String?) {
        if(!data.isNullOrBlank()) {
            val newConfiguration = Configuration.fromString(data)
            if (newConfiguration != null) {
                owner.setConfiguration(newConfiguration)
            }
        }
    }

    /**
     * The default reads the activity's orientation at call time, which is what
     * webViewFinishedLoading uses.
     */
    private fun setCurrentAppOrientation(value: Orientation = Orientation.fromAndroidActivity(owner.activity)) {
        owner.injectJavaScript(MraidCommands.setCurrentAppOrientation(value))
    }

    /**
     * Max size is the screen size minus the system-bar insets. On API 30 and above the insets come
     * from the window metrics; earlier versions use the view's root insets, which count as 0 while
     * those are unavailable. For example, a 1080x2400 screen with a 63 top and 126 bottom inset
     * gives 1080x2211.
     */
    private fun setMaxSize() {
        var top: Int
        var bottom: Int
        var left: Int
        var right: Int
        val screenSize = getScreenSize()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            owner.activity.windowManager.currentWindowMetrics.apply {
                windowInsets.getInsets(WindowInsets.Type.systemBars()).apply {
                    top = this.top
                    bottom = this.bottom
                    left = this.left
                    right = this.right
                }
            }
        } else {
            top = owner.rootWindowInsets?.systemWindowInsetTop ?: 0
            bottom = owner.rootWindowInsets?.systemWindowInsetBottom ?: 0
            left =  owner.rootWindowInsets?.systemWindowInsetLeft ?: 0
            right = owner.rootWindowInsets?.systemWindowInsetRight ?: 0
        }

        // Inset sums are integers subtracted from the float pixel sizes.
        val reducedWidth = screenSize[0] - (left + right)
        val reducedHeight = screenSize[1] - (top + bottom)

        owner.injectJavaScript(
            MraidCommands.setMaxSize(reducedWidth, reducedHeight)
        )
    }

    /**
     * A missing "orientation" reaches Orientation.fromString as an empty string, and the mapped
     * value is always handed to the owner.
     */
    private fun setOrientationProperties(data: JSONObject?) {
        data ?: return
        val orientation = data.optString("orientation")
        val mappedOrientation = Orientation.fromString(orientation)
        owner.setOrientationProperties(mappedOrientation)
    }

    /**
     * Sends pixel width and height together with the activity's display metrics.
     */
    private fun setScreenSize() {
        val screenSize = getScreenSize()
        owner.injectJavaScript(
            MraidCommands.setScreenSize(screenSize[0], screenSize[1], MraidDisplayMetrics(owner.activity.resources.displayMetrics))
        )
    }

    private fun setSupports(view: ViewportWebView, feature: String, value: Boolean) {
        view.injectJavaScript(MraidCommands.setSupports(feature, value))
    }

    /**
     * storePicture is reported only when the write-storage permission is granted, which also
     * enables the route. inlineVideo is always reported as unsupported.
     */
    private fun setSupportsValues(view: ViewportWebView) {
        if (owner.context.packageManager.checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                owner.context.packageName
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            setSupports(view, "storePicture", true)
            supportsPictureAPI = true
        }

        setSupports(view, "inlineVideo", false)
    }

    /**
     * Registers the route listener only on the first call; repeated "audioVolumeChange" calls do
     * nothing until stopAudioVolumeListener clears mediaRouter. Route changes, route selection and
     * volume changes each re-read the music volume and push it to the page.
     */
    private fun startAudioVolumeListener() {
        if (this.mediaRouter == null) {
            this.mediaRouter =
                owner.context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter

            this.callback = object : MediaRouter.Callback() {
                override fun onRouteAdded(router: MediaRouter, info: MediaRouter.RouteInfo) {
                    logd("onRouteAdded " + info.name)
                }

                override fun onRouteChanged(router: MediaRouter, info: MediaRouter.RouteInfo) {
                    logd("onRouteChanged " + info.name)
                    fireAudioVolumeChangeEvent(getAudioVolumePercentage())
                }

                override fun onRouteGrouped(
                    router: MediaRouter,
                    info: MediaRouter.RouteInfo,
                    group: MediaRouter.RouteGroup,
                    index: Int
                ) {
                    logd("onRouteUngrouped " + info.name)
                }

                override fun onRouteRemoved(router: MediaRouter, info: MediaRouter.RouteInfo) {
                    logd("onRouteRemoved " + info.name)
                }

                override fun onRouteSelected(
                    router: MediaRouter,
                    type: Int,
                    info: MediaRouter.RouteInfo
                ) {
                    logd("onRouteSelected " + info.name)
                    fireAudioVolumeChangeEvent(getAudioVolumePercentage())
                }

                override fun onRouteUngrouped(
                    router: MediaRouter,
                    info: MediaRouter.RouteInfo,
                    group: MediaRouter.RouteGroup
                ) {
                    logd("onRouteUngrouped " + info.name)
                }

                override fun onRouteUnselected(
                    router: MediaRouter,
                    type: Int,
                    info: MediaRouter.RouteInfo
                ) {
                    logd("onRouteUnselected " + info.name)
                }

                override fun onRouteVolumeChanged(
                    router: MediaRouter,
                    info: MediaRouter.RouteInfo
                ) {
                    logd("onRouteVolumeChanged " + router.defaultRoute.category.name)
                    fireAudioVolumeChangeEvent(getAudioVolumePercentage())
                }
            }
            // CALLBACK_FLAG_UNFILTERED_EVENTS asks for events about all user routes, not only ones
            // matching the selected route type.
            this.mediaRouter?.addCallback(
                MediaRouter.ROUTE_TYPE_USER, this.callback!!,
                MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS
            )
            // Sends the current volume immediately so the page need not wait for a change; it is
            // still dropped before readyFired.
            fireAudioVolumeChangeEvent(getAudioVolumePercentage())
        }
    }

    private fun stopAudioVolumeListener() {
        if (this.mediaRouter != null && this.callback != null) {
            this.mediaRouter?.removeCallback(this.callback!!)
            this.mediaRouter = null
            this.callback = null
        }
    }

    /**
     * Asks the user in a dialog before saving anything. On acceptance, data URIs are decoded and
     * written into the public Pictures directory, and any other URI is downloaded there through
     * DownloadManager.
     */
    private fun storePicture(data: JSONObject?) {
        data ?: return
        val uri: String = data.optString("uri")
        if (!uri.isNullOrBlank()) {
            val decodedUri: String = Uri.decode(uri)

            val builder = AlertDialog.Builder(ViewUtil.getTopContext(owner))
            builder.setTitle(R.string.store_picture_title)
            builder.setMessage(R.string.store_picture_message)
            builder.setPositiveButton(R.string.store_picture_accept) { _, _ ->
                if (decodedUri.startsWith("data:")) {
                    // The extension comes from a substring search over the whole URI and defaults
                    // to .png when no known image type appears.
                    var extension = ".png"
                    if (decodedUri.contains("image/gif")) {
                        extension = ".gif"
                    } else if (decodedUri.contains("image/jpeg")
                        || decodedUri.contains("image/pjpeg")
                    ) {
                        extension = ".jpg"
                    } else if (decodedUri.contains("image/png")) {
                        extension = ".png"
                    } else if (decodedUri.contains("image/tiff")) {
                        extension = ".tif"
                    } else if (decodedUri.contains("image/svg+xml")) {
                        extension = ".svg"
                    }

                    // Payloads without "base64" anywhere in the URI are treated as hex text.
                    val isBase64Data: Boolean = decodedUri.contains("base64")
                    val pictureDir: File? =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    // The file is named after the current time in milliseconds, for example
                    // 1700000000000.png.
                    val imageFile =
                        File(pictureDir, System.currentTimeMillis().toString() + extension)
                    try {
                        FileOutputStream(imageFile).use { fos ->
                            if (imageFile.canWrite()) {
                                // Takes everything after the first comma, so
                                // "data:image/png;base64,iVBOR..." yields "iVBOR...".
                                val pureImage: String =
                                    decodedUri.substring(decodedUri.indexOf(",") + 1)
                                val bytes: ByteArray =
                                    if (!isBase64Data) Hex.hexStringToByteArray(pureImage) else Base64.decode(
                                        pureImage,
                                        Base64.DEFAULT
                                    )
                                fos.write(bytes)
                            }
                        }
                    } catch (_: IOException) {
                        loge(owner.context.resources.getString(R.string.store_picture_error))
                    } catch (_: IllegalArgumentException) {
                        loge(owner.context.resources.getString(R.string.store_picture_error))
                    }
                } else {
                    // Assume we have a valid url.
                    val downloadManager =
                        owner.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    // Non-data URIs are assumed to be downloadable URLs.
                    val request = DownloadManager.Request(Uri.parse(decodedUri))
                    if (owner.context.packageManager.checkPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            owner.context.packageName
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        request.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_PICTURES,
                            decodedUri.split("/".toRegex())
                                .dropLastWhile { it.isEmpty() }
                                .toTypedArray()[decodedUri.split("/".toRegex())
                                .dropLastWhile { it.isEmpty() }
                                .toTypedArray().size - 1]
                        )
                        // DownloadManager can throw IllegalStateException when it cannot prepare
                        // the destination; the failure is only logged.
                        try {
                            request.allowScanningByMediaScanner()
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            downloadManager.enqueue(request)
                        } catch (e: IllegalStateException) {
                            logd(owner.context.resources.getString(R.string.store_picture_error))
                        }
                    } else {
                        logd(owner.context.resources.getString(R.string.store_picture_error))
                    }
                }
            }
            // Declining closes the dialog without saving anything.
            builder.setNegativeButton(R.string.store_picture_decline) { _: DialogInterface?, _: Int -> }
            val dialog = builder.create()
            dialog.show()
        } else {
            logd(owner.context.resources.getString(R.string.store_picture_error))
        }
    }

    private fun userIdJsCallback() {
        owner.injectJavaScript(MraidCommands.getUserId(CoreProxy.getUserId()))
    }

    /**
     * Uses an identity comparison with the last orientation, and re-sends orientation, max size
     * and screen size only when it differs, because insets and dimensions change with rotation.
     */
    fun checkOrientationChange() {
        val orientation = Orientation.fromAndroidActivity(owner.activity)
        if (lastOrientation !== orientation) {
            lastOrientation = orientation
            this.setCurrentAppOrientation(lastOrientation)
            this.setMaxSize()
            this.setScreenSize()
        }
    }

    /**
     * If expand, resize or setConfiguration changed the layout, the original configuration is
     * restored and the view stays alive. Otherwise the view is unloaded with the close event
     * enabled. In both cases the listener's onClose runs afterwards.
     */
    fun close() {
        if (owner.isConfigurationChanged) {
            owner.revertConfiguration()
        } else {
            this.unload(null)
        }

        owner.mraidListener?.onClose()
    }

    /**
     * Only the audio route listener is released here; unload handles destroying the owner.
     */
    fun destroy() {
        this.stopAudioVolumeListener()
    }

    fun dispatchMraidCall(url: String) {
        logd("MRAID-CALL", url)
        var call: String = url
        call = call.replace("mraid://", "")
        call = decode(call)
        var data: JSONObject? = null
        // The limit of 2 keeps any later '?' inside the JSON. Dropping the empty trailing part
        // turns "close?" into just ["close"].
        val split: Array<String> = call.split("\\?".toRegex(), 2).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        val method: String = split[0]
        var params: String? = null
        if (split.size > 1) {
            // The "json=" text is removed before parsing, leaving only the JSON body.
            params = split[1].replace("json=", "")
            try {
                data = JSONObject(params)
            } catch (e: JSONException) {
                loge("Exception parsing parameters: ${e.message}")
            }
        }

        if (method == "recordNativeEvent") {
            this.recordInternalEvent(data)
        } else if (method == "authKey") {
            this.authKeyJsCallback()
        } else if (method == "appKey") {
            this.appKeyJsCallback()
        } else if (method == "deviceId") {
            this.deviceIdJsCallback()
        } else if (method == "userId") {
            this.userIdJsCallback()
        } else if (method == "copyToClipboard") {
            this.copyToClipboard(data)
        } else if (method == "recordNativeClickEvent") {
            this.recordClick(data)
        } else if (method == "deeplink") {
            this.deeplink(data)
        } else if (method == "setConfiguration") {
            this.setConfiguration(params)
        } else if (method == MraidState.Expanded.label) {
            this.expand()
        } else if (method == "setOrientationProperties") {
            this.setOrientationProperties(data)
        } else if (method == "close") {
            this.close()
        } else if (method == "unload") {
            this.unload(data)
        } else if (method == MraidState.Resized.label) {
            this.resize(params)
        } else if (supportsCalendar && method == "createCalendarEvent") {
            this.createCalendarEvent(params)
        } else if (method == "playVideo") {
            this.playVideo(data)
        } else if (supportsPictureAPI && method == "storePicture") {
            this.storePicture(data)
        } else if (method == "open") {
            this.open(data)
        } else if (method == "audioVolumeChange") {
            this.startAudioVolumeListener()
        } else if (method == "enable") {
            owner.fireMRAIDEnabled()
        } else {
            logd(owner.context.resources.getString(R.string.unsupported_mraid, method))
        }
    }

    /**
     * Formats the value with one decimal under Locale.ROOT so the decimal separator is always '.'.
     * For example, 46.666 gives {"volumePercentage":46.7}, and null gives a JSON null.
     */
    fun fireAudioVolumeChangeEvent(volumePercentage: Double?) {
        val value: String = if (volumePercentage == null) {
            "{\"volumePercentage\":null}"
        } else {
            String.format(Locale.ROOT, "{\"volumePercentage\":%.1f}", volumePercentage)
        }

        this.onAudioVolumeChange(value)
    }

    /**
     * For example, 50.0 with Rect(10,20,110,220) gives
     * {"exposedPercentage":50.0,"visibleRectangle":{"x":10,"y":20,"width":100,"height":200},"occlusionRectangles":null}.
     */
    fun fireExposureChangeEvent(exposedPercentage: Double, visibleRect: Rect?) {
        val properties: String
        if (visibleRect != null) {
            properties = String.format(Locale.ROOT,
                "{\"exposedPercentage\":%.1f,\"visibleRectangle\":" +
                        "{\"x\":%d,\"y\":%d,\"width\":%d,\"height\":%d},\"occlusionRectangles\":null}",
                exposedPercentage,
                visibleRect.left,
                visibleRect.top,
                visibleRect.width(),
                visibleRect.height()
            )
        } else {
            properties = String.format(
                Locale.ROOT,
                "{\"exposedPercentage\":%.1f,\"visibleRectangle\":null,\"occlusionRectangles\":null}",
                exposedPercentage
            )
        }

        // The string is stored even while readyFired is false, so an exposure that stays unchanged
        // is not resent after the ready event.
        if (exposureVal != properties) {
            this.exposureVal = properties
            this.onExposureChange()
        }
    }

    /**
     * Events that arrive before the ready event are dropped rather than queued.
     */
    fun onAudioVolumeChange(volumePercentage: String) {
        if (!readyFired) {
            return
        }

        owner.injectJavaScript(MraidCommands.audioVolumeChangeEvent(volumePercentage))
    }

    fun onExposureChange() {
        if (!readyFired) {
            return
        }

        owner.injectJavaScript(MraidCommands.exposureChangeEvent(exposureVal))
    }

    /**
     * Sends a size-change event only when the given configuration differs, by isEqual, from the
     * owner's current one.
     */
    fun setCurrentPosition(configuration: Configuration) {
        if (!owner.currentConfiguration.isEqual(configuration)) {
            owner.injectJavaScript(MraidCommands.sizeChangeEvent(configuration))
        }
    }

    fun unload(data: JSONObject?) {
        // The close event defaults to true when there is no data, as in close, or when the key is
        // absent.
        val sendCloseEvent = data?.optBoolean("shouldSendCloseEvent", true) ?: true

        // The owner is destroyed before the listener learns of the unload.
        owner.destroy()

        owner.mraidListener?.onUnload(sendCloseEvent)
    }

    /**
     * Runs the first-load setup once. Placement type, supported features, screen size, max size,
     * orientation and position are sent first, and the state change and ready events come last, so
     * the page has every property before ready fires.
     */
    fun webViewFinishedLoading(view: ViewportWebView, state: MraidState) {
        if (!this.readyFired) {
            view.injectJavaScript(MraidCommands.setPlacementType(DEFAULT_PLACEMENT_TYPE))

            this.setSupportsValues(view)
            this.setScreenSize()
            this.setMaxSize()
            this.setCurrentAppOrientation()
            owner.checkPosition()

            view.injectJavaScript(MraidCommands.stateChangeEvent(state))
            view.injectJavaScript(MraidCommands.readyEvent())

            // Set only after the ready event is injected, so volume and exposure events queued by
            // the page's own setup cannot arrive before it.
            this.readyFired = true
        }
    }
}
