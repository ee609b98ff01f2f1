package sdk.main.core

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import java.net.URLEncoder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks
import sdk.main.core.inappmessaging.display.Configuration
import sdk.main.core.inappmessaging.display.Dimension
import sdk.main.core.inappmessaging.display.InAppMessagingDisplay
import sdk.main.core.inappmessaging.display.MRAID_LOG_TAG
import sdk.main.core.inappmessaging.display.Overlay
import sdk.main.core.inappmessaging.display.UnitType
import sdk.main.core.inappmessaging.display.ViewportMetrics
import sdk.main.core.inappmessaging.display.mraid.ViewportWebView
import sdk.main.core.inappmessaging.model.MessageType
import sdk.main.core.inappmessaging.model.message.IAMMessage

@RunWith(RobolectricTestRunner::class)
class InAppMessagingDisplayTest {
    /**
     * A plain activity whose content is an empty FrameLayout, giving the display a container sized
     * to the 320x470 content area.
     */
    class Screen : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this))
        }
    }

    /**
     * The markup is entity-escaped, yet the loaded page is expected to hold the raw script tag, so
     * the display unescapes it before loading.
     */
    private val html = "&lt;html&gt;&lt;script src=&quot;https://cdn.test/mraid.min.js&quot;&gt;&lt;/script&gt;&lt;/html&gt;"
    /**
     * Shared record of callback and listener calls; the order entries arrive in is part of what
     * tests assert.
     */
    private val events = mutableListOf<String>()
    private lateinit var activity: Screen

    private val callbacks = object : InAppMessagingDisplayCallbacks {
        override fun impressionDetected() { events += "impression" }
        override fun messageClicked(clickUrl: String?) { events += "click $clickUrl" }
        override fun messageDismissed(dismissType: InAppMessagingDisplayCallbacks.InAppMessagingDismissType) { events += "dismiss $dismissType" }
        override fun displayErrorEncountered(errorMessage: InAppMessageListener.ErrorMessageReason) { events += "error $errorMessage" }
    }
    private val listener = object : InAppMessageListener {
        override fun onMessageTrigger(message: IAMMessage) { events += "trigger ${message.id}" }
        override fun onMessageDismiss(message: IAMMessage) { events += "listener dismiss" }
        override fun onMessageClick(message: IAMMessage) { events += "listener click" }
        override fun onError(error: InAppMessageListener.ErrorMessageReason, message: String?) { events += "listener $error" }
    }

    /**
     * Re-initialises the SDK and builds a fresh activity; setUp uses the auth key config, and
     * tests needing another config call it again.
     */
    private fun start(config: ir.beltetra.android.sdk.InTrackConfig = TestSdk.config().setAuthKey("auth")) {
        TestSdk.init(config)
        activity = Robolectric.buildActivity(Screen::class.java).setup().get()
    }

    @Before
    fun setUp() = start()

    /**
     * Runs after each test to stop the clock invalidation started while a message is shown.
     */
    @After
    fun tearDown() = stopClockInvalidation()

    /**
     * Builds a valid HTML message with a 200x100 DP fallback size and a half-opaque black overlay;
     * tests override one part to make it invalid.
     */
    private fun message(
        html: String = this.html,
        config: Configuration = Configuration(fallbackMetric = metric(), overlay = Overlay("000000", 0.5f)),
        layout: MessageType = MessageType.HTML,
    ) = IAMMessage(id = "m1", layout = layout, config = config, html = html)

    /**
     * Passing null drops the width, which the display treats as invalid data.
     */
    private fun metric(width: Float? = 200f) = ViewportMetrics(width = width?.let { Dimension(it, UnitType.DP) }, height = Dimension(100f, UnitType.DP))

    /** Robolectric draws no frames, so the views are asked to lay out again where drawing would do it. */
    private fun idle(ms: Long = 1000) {
        // Advancing the looper clock first lets delayed posts run before the relayout pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        views().forEach { it.requestLayout() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Flattens the view tree depth-first with the parent before its children, starting from the
     * window's decor view.
     */
    private fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    private fun webView() = views().filterIsInstance<ViewportWebView>().firstOrNull()

    private fun composeViews() = views().count { it is ComposeView }

    private fun show(message: IAMMessage = message()): ViewportWebView? {
        // A new display is used for each message, with the listener set before displaying so
        // trigger and error reports reach it.
        InAppMessagingDisplay().apply { setListener(listener) }.displayMessage(activity, message, callbacks)
        idle()
        return webView()
    }

    /** The page's part: the SDK's WebViewClient gets the page's mraid:// calls. */
    @Suppress("DEPRECATION")
    private fun ViewportWebView.page(vararg calls: String) {
        // Each command is fed as if the page navigated to it, and the looper is idled so the
        // resulting view changes settle.
        calls.forEach { webViewClient.shouldOverrideUrlLoading(this, "mraid://$it") }
        idle()
    }

    /**
     * Simulates the page finishing loading, which is when the impression and trigger are reported
     * and the environment is injected.
     */
    private fun ViewportWebView.finished() = webViewClient.onPageFinished(this, "about:blank")

    /**
     * URL-encodes the JSON argument once, as a page would when putting it in the query string.
     */
    private fun json(command: String, json: String) = "$command?json=" + URLEncoder.encode(json, "UTF-8")

    /**
     * Only the injection log lines are kept, so checks see what was sent to the page's JavaScript.
     */
    private fun injected() = ShadowLog.getLogsForTag(MRAID_LOG_TAG).map { it.msg }.filter { it.startsWith("onInjectJavaScript") }

    private fun assertInjected(vararg parts: String) = parts.forEach { p -> assertTrue(p, injected().any { it.contains(p) }) }

    /**
     * A minimal GET sub-resource request carrying only a URL, enough for shouldInterceptRequest to
     * match on.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    @Test
    fun showPlacesTheViewportLoadsTheHtmlAndReportsTheImpression() {
        val webView = show()!!
        assertEquals(1, composeViews())
        assertEquals(listOf(200, 100), listOf(webView.measuredWidth, webView.measuredHeight))
        (webView.parent as View).let { assertEquals(listOf(60, 185), listOf(it.left, it.top)) } // centred in 320x470
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("<script src=\"https://cdn.test/mraid.min.js\">"))
        val bridge = webView.webViewClient.shouldInterceptRequest(webView, request("https://cdn.test/MRAID.min.js"))!!
        assertTrue(bridge.data.bufferedReader().readText().contains("mraid://"))
        // Loading alone reports nothing; the impression waits for the page to finish.
        assertEquals(listOf<String>(), events)

        webView.finished()
        assertEquals(listOf("impression", "trigger m1"), events)
        assertInjected("MRAID_ENV = ", "setMessage('{", "setConfiguration('{")

        // A tap on the dismissible overlay, outside the viewport, unloads the message.
        val composeView = views().first { it is ComposeView }
        // The tap at (5, 5) lands on the overlay, well outside the viewport that starts at (60,
        // 185).
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { composeView.dispatchTouchEvent(MotionEvent.obtain(0, 10, it, 5f, 5f, 0)) }
        idle()
        assertEquals(listOf("impression", "trigger m1", "dismiss CLICK", "listener dismiss"), events)
        assertEquals(0, composeViews())
        // After unloading, the window is left fitting system windows.
        assertTrue(activity.window.decorFitsSystemWindows())
    }

    @Test
    fun commandsFromThePage() {
        val webView = show()!!
        webView.finished()
        webView.page("close")
        assertEquals(1, composeViews()) // before enable, only enable and open reach the SDK
        webView.page("enable")
        assertInjected("stateChangeEvent('default')", "readyEvent()")

        // Attributes with empty values are dropped, so only plan reaches the queued event's
        // segmentation.
        webView.page(json("recordNativeEvent", """{"key":"promo","attributes":{"plan":"gold","empty":""}}"""))
        assertEquals("""{"plan":"gold"}""", TestSdk.takeEvents("promo").single().getJSONObject("segmentation").toString())
        webView.page(json("recordNativeClickEvent", """{"url":"https://x.test/a"}"""))
        assertEquals(listOf("impression", "trigger m1", "click https://x.test/a", "listener click"), events)

        webView.page("appKey", "authKey", "deviceId", "userId")
        // No user is logged in, so the user id is injected as undefined rather than a quoted
        // string.
        assertInjected("getAppKey('${TestSdk.APP_KEY}')", "getAuthKey('auth')", "getDeviceId('${CoreProxy.getDeviceId()}')", "getUserId(undefined)")

        // The %25 survives the query's own decoding and is decoded again into %, while the lone %
        // in "50% off" is not a valid escape and is kept as is.
        webView.page(json("copyToClipboard", """{"text":"100%25 sure"}"""))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("100% sure", clipboard.primaryClip!!.getItemAt(0).text)
        webView.page(json("copyToClipboard", """{"text":"50% off"}"""))
        assertEquals("50% off", clipboard.primaryClip!!.getItemAt(0).text)

        val started = shadowOf(activity)
        webView.page(json("open", """{"url":"https://x.test/o?a=1"}"""))
        assertEquals("https://x.test/o?a=1", started.nextStartedActivity.dataString)
        val deeplink = Intent(Intent.ACTION_VIEW, Uri.parse("app://item")).setPackage(activity.packageName)
        shadowOf(activity.packageManager).addResolveInfoForIntent(deeplink, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = activity.packageName; name = "Item" }
        })
        webView.page(json("deeplink", """{"deeplink":"app://item"}"""), json("deeplink", """{"deeplink":"none://x"}"""))
        assertEquals("app://item", started.nextStartedActivity.dataString)
        // The encoded uri is decoded before an activity is started to play it with the mp4 type.
        webView.page(json("playVideo", """{"uri":"https%3A%2F%2Fx.test%2Fv.mp4"}"""))
        started.nextStartedActivity.let { assertEquals(listOf("https://x.test/v.mp4", "video/mp4"), listOf(it.dataString, it.type)) }
        assertNull(started.nextStartedActivity)

        webView.page(json("setOrientationProperties", """{"orientation":"landscape"}"""))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        webView.page("audioVolumeChange")
        // The volume reply carries a volumePercentage; its value depends on the device and is not
        // checked.
        assertInjected("audioVolumeChangeEvent({\"volumePercentage\":")

        webView.page("close")
        // A close from the page when not resized unloads the message and reports a CLICK dismissal
        // to both callbacks and listener.
        assertEquals(listOf("dismiss CLICK", "listener dismiss"), events.takeLast(2))
        assertEquals(0, composeViews())
    }

    @Test
    fun authKeyCommandWithNoAuthKeySetInjectsAnEmptyKey() {
        start(TestSdk.config())
        val webView = show()!!
        webView.finished()
        webView.page("enable", "authKey")
        assertInjected("getAuthKey('')")
    }

    @Test
    fun configurationCommandsResizeTheViewAndCloseRevertsThem() {
        val webView = show()!!.apply { finished(); page("enable") }
        fun size() = listOf(webView.measuredWidth, webView.measuredHeight)
        webView.page("expanded")
        // Expanded fills the whole 320x470 content area.
        assertEquals(listOf(320, 470), size())
        webView.page("close")
        // While the view is resized, close only restores the message's own 200x100 fallback size
        // instead of unloading.
        assertEquals(listOf(200, 100), size())
        webView.page(json("resized", """{"fallbackMetric":{"width":{"value":150,"unit":"DP"},"height":{"value":80,"unit":"PX"}}}"""))
        // Robolectric's default density is 1, so 150 DP and 80 PX both give 150 and 80 pixels.
        assertEquals(listOf(150, 80), size())
        webView.page(json("setConfiguration", """{"fallbackMetric":{"width":{"value":50,"unit":"PERCENT"},"height":{"value":10,"unit":"DP"}}}"""))
        // A percent width is taken from the 320 pixel container: 50% of 320 is 160.
        assertEquals(listOf(160, 10), size())
        webView.page("close")
        assertEquals(listOf(200, 100), size())
        // Configuration commands and the closes that revert them raise no callbacks.
        assertEquals(listOf("impression", "trigger m1"), events)
        // ViewportMetrics compares by value, so two equal metrics collapse to one set entry.
        assertEquals(1, setOf(metric(), metric()).size)

        // With shouldSendCloseEvent false the message is removed without any dismissal callback or
        // listener call.
        webView.page(json("unload", """{"shouldSendCloseEvent":false}"""))
        assertEquals(0, composeViews())
        assertEquals(listOf("impression", "trigger m1"), events)
    }

    @Test
    fun failuresReachTheCallbacksAndTheListener() {
        fun failure(message: IAMMessage): List<String> {
            events.clear()
            // Each failing message must leave no web view, and the failure's reports are returned
            // for comparison.
            assertNull(show(message))
            return events.toList()
        }
        val invalid = listOf("error INVALID_DATA", "listener INVALID_DATA")
        // A blank html string and a missing width both count as invalid data.
        assertEquals(invalid, failure(message(html = " ")))
        assertEquals(invalid, failure(message(config = Configuration(fallbackMetric = metric(width = null)))))
        assertEquals(listOf("error MRAID_JS_NOT_FOUND_IN_HTML", "listener MRAID_JS_NOT_FOUND_IN_HTML"), failure(message(html = "<p>no bridge</p>")))
        // An unsupported layout reaches only the listener, not the display callbacks.
        assertEquals(listOf("listener MESSAGE_NOT_SUPPORTED_ON_CURRENT_SDK_VERSION_ERROR"), failure(message(layout = MessageType.UNSUPPORTED)))

        events.clear()
        val webView = show()!!
        // A load error on the page is reported as HTML_LOAD_FAILED to both the callbacks and the
        // listener.
        webView.webViewClient.onReceivedError(webView, -2, "host lookup", "https://cdn.test/mraid.min.js")
        assertEquals(listOf("error HTML_LOAD_FAILED", "listener HTML_LOAD_FAILED"), events)
    }

    @Test
    fun messageReceivedByModuleIAMIsShownAndItsOutcomesQueued() {
        // Enabling in-app messaging creates the module whose updateMessages receives the message
        // list as a JSON string.
        start(TestSdk.config().enableInAppMessaging(true, true))
        fun receive(id: String, html: String) = CoreInternal.sharedInstance().moduleIAM.updateMessages(
            """[{"id":"$id","layout":"HTML","html":"$html","config":{"fallbackMetric":{"width":{"value":200,"unit":"DP"},"height":{"value":100,"unit":"DP"}}}}]""")
        fun queued() = TestSdk.takeEvents().groupBy({ it.getString("key") }, { it.getJSONObject("segmentation") })

        receive("bad", "no bridge")
        // Received messages are shown after a delay, so the looper clock is advanced by three
        // seconds before checking.
        idle(3000)
        // A message without the bridge script is turned into a queued failure event naming the
        // reason.
        assertEquals("MRAID_JS_NOT_FOUND_IN_HTML", queued()[ModuleIAM.FAILED_EVENT_KEY]!!.single().getString("reason"))
        // Quotes are escaped so the markup fits inside the JSON string value.
        receive("m1", html.replace("\"", "\\\""))
        idle(3000)
        val webView = webView()!!
        webView.finished()
        // enable first, because before it only enable and open reach the SDK; then a click and a
        // close, each queued by the module.
        webView.page("enable", json("recordNativeClickEvent", """{"url":"https://x.test/a"}"""), "close")
        val queued = queued()
        assertEquals("m1", queued[ModuleIAM.IMPRESSION_EVENT_KEY]!!.single().getString("id"))
        assertEquals("https://x.test/a", queued[ModuleIAM.CLICK_EVENT_KEY]!!.single().getString("actionUrl"))
        // The close from the page is queued as a CLICK dismissal, and the message is removed.
        assertEquals("CLICK", queued[ModuleIAM.DISMISS_EVENT_KEY]!!.single().getString("dismissType"))
        assertEquals(0, composeViews())
    }
}
