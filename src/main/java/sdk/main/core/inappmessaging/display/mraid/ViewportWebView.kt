package sdk.main.core.inappmessaging.display.mraid

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.view.ViewTreeObserver
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import ir.beltetra.android.sdk.R

import java.io.InputStream
import java.util.Locale

import sdk.main.core.inappmessaging.display.Configuration
import sdk.main.core.inappmessaging.display.internal.Logging
import sdk.main.core.inappmessaging.display.mraid.utils.ViewUtil
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * The context is wrapped in a MutableContextWrapper so destroy() can point it at the application
 * context instead of the activity.
 */
@SuppressLint("ViewConstructor")
class ViewportWebView(
    val activity: Activity, message: IAMMessage
) : WebView(MutableContextWrapper(activity.baseContext)), ViewTreeObserver.OnGlobalLayoutListener,
    ViewTreeObserver.OnScrollChangedListener {

    companion object {
        /**
         * While not paused, the periodic check runs every 1000 ms.
         */
        private const val CHECK_POSITION_TIME_INTERVAL = 1000

        /**
         * 1000 / 5 = 200 ms, the shortest gap allowed between two position checks.
         */
        private const val MIN_MS_BETWEEN_CHECK_POSITION =
            CHECK_POSITION_TIME_INTERVAL / 5

    }

    /**
     * Indicates whether the ViewportWebView was destroyed
     */
    private var isDestroyTriggered = false

    /**
     * Indicates whether a page finished loading
     */
    private var firstPageFinished = false

    /**
     * The scheduled checkPosition runnable
     */
    private val checkRunnable: Runnable = object : Runnable {
        override fun run() {
            // stopChecking() sets this flag as well as removing callbacks, so a run that is
            // already executing does not post itself again.
            if (checkPaused) {
                return
            }

            checkPosition()
            handler.postDelayed(this, CHECK_POSITION_TIME_INTERVAL.toLong())
        }
    }

    /**
     * A variable to indicate whether the position should be checked
     */
    private var checkPaused = false

    /**
     * A Handler that is used to schedule check position
     */
    private val handler = Handler(activity.mainLooper)

    /**
     * Back presses are turned into an MRAID close command for the page rather than being handled
     * by the activity.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            injectJavaScript(MraidCommands.close())
        }
    }

    /**
     * The MRAID implementation for this ViewportWebView
     */
    private var implementation: MRAIDImplementation? = null

    /**
     * The current MRAID configuration
     */
    lateinit var currentConfiguration: Configuration
        private set
    private val defaultConfiguration: Configuration

    private val message: IAMMessage
    var mraidListener: MraidListener? = null

    /**
     * Starts at construction time, so position checks in the first 200 ms after creation are
     * dropped.
     */
    private var timeOfLastCheckPosition: Long = System.currentTimeMillis()

    init {
        setup()
        // Posting defers the callback until after the constructor returns, so a listener assigned
        // right after construction still receives it.
        handler.post {
            mraidListener?.onInitFinished()
        }
        // Throws if the message has no html or config.
        loadDataWithBaseURL(null, message.html!!, "text/html", "UTF-8", null)
        setConfiguration(message.config!!)
        // Baseline for revertConfiguration() and isConfigurationChanged.
        this.defaultConfiguration = message.config!!.copy()
        this.message = message.copy()
    }

    /**
     * Ignoring scrollTo keeps this call from moving the view's scroll offset.
     */
    override fun scrollTo(x: Int, y: Int) {
        // do nothing
    }

    private fun removeViewTreeObserverListeners() {
        val treeObserver: ViewTreeObserver = this.viewTreeObserver
        if (treeObserver.isAlive) {
            treeObserver.removeOnScrollChangedListener(this)
            treeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    /**
     * Failures are logged so the rest of the first-page setup still runs.
     */
    private fun setDefaultMraidConfiguration() {
        try {
            injectJavaScript(MraidCommands.setConfiguration(defaultConfiguration))
        } catch (e: Exception) {
            Logging.loge(e.toString())
        }
    }

    private fun setMessage() {
        try {
            injectJavaScript(MraidCommands.setMessage(message))
        } catch (e: Exception) {
            Logging.loge(e.toString())
        }
    }

    private fun setMraidEnvironment() {
        try {
            injectJavaScript(MraidCommands.setEnvironment(MraidEnvironment()))
        } catch (e: Exception) {
            Logging.loge(e.toString())
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setup() {
        setupSettings()
        implementation = MRAIDImplementation(this)
        mWebChromeClient = WebChromeClient(mraidListener)
        webChromeClient = mWebChromeClient
        webViewClient = AdWebViewClient()
        (activity as? AppCompatActivity)?.onBackPressedDispatcher?.addCallback(onBackPressedCallback)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupSettings() {
        // The MRAID bridge and every injectJavaScript call depend on JavaScript being on.
        settings.javaScriptEnabled = true

        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.builtInZoomControls = false
        settings.loadWithOverviewMode = true
        settings.loadsImagesAutomatically = true
        settings.setSupportZoom(false)
        settings.useWideViewPort = false
        settings.mediaPlaybackRequiresUserGesture = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false

        // accept third-party cookies
        val cookieManager = CookieManager.getInstance()
        // If there is no CookieManager, loading continues without the third-party cookie setting.
        if (cookieManager != null) {
            cookieManager.setAcceptThirdPartyCookies(this, true)
        } else {
            Logging.logd("Failed to set Webview to accept 3rd party cookie")
        }

        // disable scroll bars
        setHorizontalScrollbarOverlay(false)
        isHorizontalScrollBarEnabled = false
        setVerticalScrollbarOverlay(false)
        isVerticalScrollBarEnabled = false

        //Make the background transparent
        setBackgroundColor(Color.TRANSPARENT)
        scrollBarStyle = SCROLLBARS_INSIDE_OVERLAY

    }

    /**
     * Removing before adding keeps a repeated attach from registering this view twice.
     */
    private fun setupViewTreeObserver() {
        val treeObserver: ViewTreeObserver = this.viewTreeObserver
        if (treeObserver.isAlive) {
            treeObserver.removeOnScrollChangedListener(this)
            treeObserver.removeOnGlobalLayoutListener(this)
            treeObserver.addOnScrollChangedListener(this)
            treeObserver.addOnGlobalLayoutListener(this)
        }
    }

    /**
     * Starts checking the position by a regular interval.
     */
    private fun startChecking() {
        checkPaused = false
        // Removing first keeps more than one check loop from being queued.
        handler.removeCallbacks(checkRunnable)
        handler.post(checkRunnable)
    }

    /**
     * Stops checking the position by a regular interval.
     */
    private fun stopChecking() {
        checkPaused = true
        handler.removeCallbacks(checkRunnable)
    }

    /**
     * Checks if we've called checkPosition recently (within
     * MIN_MS_BETWEEN_CHECK_POSITION)
     */
    private fun tooManyCheckPositionRequests(): Boolean {

        // Only completed checks update timeOfLastCheckPosition, so early returns do not extend the
        // window.
        if (System.currentTimeMillis() - timeOfLastCheckPosition < MIN_MS_BETWEEN_CHECK_POSITION) {
            return true
        }
        return false
    }

    /**
     * Checks the position of the web view and updates the MRAID implementation.
     */
    fun checkPosition() {

        // Layout and scroll callbacks call this often; nothing is reported until MRAID is enabled.
        if (!isMRAIDEnabled) {
            return
        }

        if (tooManyCheckPositionRequests()) {
            return
        }

        val globalRect = Rect()
        val isVisible = getGlobalVisibleRect(globalRect)

        val fullSize = height * width
        val clippedSize = globalRect.height() * globalRect.width()
        // Example: a 1080x600 view with 1080x300 visible gives 324000 / 648000 * 100 = 50.0.
        val percentOfWebViewVisible = (clippedSize / fullSize.toDouble()) * 100

        implementation?.let {
            it.setCurrentPosition(currentConfiguration)
            it.checkOrientationChange()
            // A view with no on-screen area reports 0.0 exposure and no rectangle.
            if (isVisible) {
                val exposedRect = Rect()
                getLocalVisibleRect(exposedRect)
                it.fireExposureChangeEvent(percentOfWebViewVisible, exposedRect)
            } else {
                it.fireExposureChangeEvent(0.0, null)
            }
        }
        timeOfLastCheckPosition = System.currentTimeMillis()
    }

    /**
     * If we have a WebChromeClient then call onHideCustomView to clean it up.
     * Remove the view from it's parent
     * Clear any references to the WebChromeClient and MRAIDImplementation
     * Finally destroy the WebView
     */
    override fun destroy() {
        isDestroyTriggered = true
        onBackPressedCallback.remove()
        ViewUtil.removeChildFromParent(this)
        // This cast holds because the constructor always passes a MutableContextWrapper.
        val wrapper = context as MutableContextWrapper
        // The WebView then no longer refers to the activity through its context.
        wrapper.baseContext = wrapper.applicationContext
        if (mWebChromeClient != null) {
            mWebChromeClient?.onHideCustomView()
            mWebChromeClient = null
            webChromeClient = null
        }
        if (implementation != null) {
            implementation?.destroy()
        }

        // The WebView itself is destroyed 300 ms later; removing views and stopping checks happen
        // right away.
        handler.postDelayed({
            try {
                super.destroy()
            } catch (illegalArgumentException: IllegalArgumentException) {
                Logging.loge(context.resources.getString(R.string.apn_webview_failed_to_destroy) + illegalArgumentException)
            }
        }, 300)

        removeAllViews()
        stopChecking()
    }

    /**
     * Launches an action to handle the URL.
     *
     * @param url the URL to open
     */
    fun fireAdClicked(url: String?) {
        // A null url or no activity able to handle it ends here without effect.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Started outside the WebView as a separate task; the page does not navigate.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (e: Exception) {
            // do nothing
        }
    }

    /**
     * Fire MRAID enabled event.
     * (It will be fired only once even if fireMRAIDEnabled is called multiple times.)
     */
    fun fireMRAIDEnabled() {
        if (isMRAIDEnabled) {
            return
        }
        isMRAIDEnabled = true
        // Whichever of this call and the first onPageFinished comes second starts the bridge, so
        // the two may arrive in either order.
        if (firstPageFinished) {
            implementation?.webViewFinishedLoading(this, initialMraidState)
            startChecking()
        }
    }

    /**
     * Injects JavaScript into the HTML in the ViewportWebView.
     * Notifies the listener and evaluates the script in the WebView.
     *
     * @param uri the JavaScript to inject into the WebView
     */
    fun injectJavaScript(uri: String) {
        try {
            // The listener sees each script before it is evaluated.
            mraidListener?.onInjectJavaScript(uri)
            evaluateJavascript(uri, null)
        } catch (exception: Exception) {
            Logging.loge("InAppWebView.injectJavaScript -- Caught EXCEPTION:$exception")
        }
    }

    private var initialMraidState: MraidState = MraidState.Default
    private var isMRAIDEnabled = false
    private var mWebChromeClient: WebChromeClient? = null

    /**
     * Indicates whether the configuration changed from the original
     */
    val isConfigurationChanged: Boolean
        get() = !currentConfiguration.isEqual(defaultConfiguration)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setupViewTreeObserver()
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        checkPosition()
    }

    override fun onDetachedFromWindow() {
        removeViewTreeObserverListeners()
        super.onDetachedFromWindow()
    }

    /**
     * Note: this will be called up to many times depending on the host app, use sparingly
     */
    override fun onGlobalLayout() {
        checkPosition()
    }

    /**
     * Like onGlobalLayout, this relies on the throttle inside checkPosition().
     */
    override fun onScrollChanged() {
        checkPosition()
    }

    /**
     * Returns the Configuration to the defaults
     */
    fun revertConfiguration() {
        setConfiguration(defaultConfiguration)
    }

    /**
     * Set the current Configuration and notify the listener that it changed
     *
     * @param configuration the new configuration
     */
    fun setConfiguration(configuration: Configuration) {
        currentConfiguration = configuration
        mraidListener?.onConfigurationUpdated(configuration)
    }

    /**
     * Applies the requested orientation to the activity
     *
     * @param orientation the requested orientation, unspecified if null
     */
    fun setOrientationProperties(orientation: Orientation?) {
        // A finishing activity's orientation is left untouched.
        if (activity.isFinishing) {
            return
        }
        // A null orientation resets to unspecified.
        val requestedOrientation = orientation ?: Orientation.Unspecified
        activity.requestedOrientation = requestedOrientation.androidOrientation
    }

    /**
     * Unload the ViewportWebView
     */
    fun unload() {
        if (implementation != null) {
            implementation?.unload(null)
        }
    }

    private inner class AdWebViewClient : WebViewClient() {
        override fun onRenderProcessGone(
            view: WebView?, detail: RenderProcessGoneDetail
        ): Boolean {
            Logging.loge("WebView onRenderProcessGone: $detail")  // Logging the reason for the crash
            // didCrash() exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (detail.didCrash()) {
                    Logging.loge("WebView crashed: $detail")
                }
            }
            // Returning true reports the render process loss as handled; this WebView is destroyed
            // and must not be used afterwards.
            view?.destroy() // Automatically destroy the WebView
            return true
        }


        override fun onLoadResource(view: WebView, url: String) {
            Logging.logd("WebView onLoadResource: $url")
            mraidListener?.onStartLoadingHtml()
            // Stops the WebView from loading an http resource that is the target of the anchor
            // just touched.
            if (url.startsWith("http")) {
                val hitTestResult: HitTestResult
                try {
                    hitTestResult = this@ViewportWebView.hitTestResult
                    if (hitTestResult.extra == null) {
                        return
                    }
                    if (hitTestResult.extra != url) {
                        return
                    }
                } catch (e: NullPointerException) {
                    return
                }
                if (hitTestResult.type == WebView.HitTestResult.ANCHOR_TYPE || hitTestResult.type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    view.stopLoading()
                }
            }
        }

        /**
         * @param view     the WebView being loaded
         * @param errorCode the error code passed by the WebViewClient
         * @param desc     the description of the error
         * @param failUrl  the url being loaded
         */
        override fun onReceivedError(
            view: WebView, errorCode: Int, desc: String, failUrl: String
        ) {
            mraidListener?.onHtmlError(errorCode, "$failUrl -- $desc")

            val logMsg: String =
                context.resources.getString(R.string.webview_received_error, errorCode, desc, failUrl)
            Logging.logi(logMsg)
        }

        /**
         * @param handler the SslErrorHandler to decide what to do with the error
         * @param error   the error that occurred
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Any SSL error cancels the load; only the log message follows.
            handler.cancel()
            try {
                val logMsg: String = context.resources.getString(
                    R.string.webclient_error, error.primaryError, error.toString()
                )
                Logging.logi(logMsg)
            } catch (ignored: NullPointerException) {
            }
        }

        /**
         * On the first finished page the MRAID bridge is notified and the environment,
         * message and default configuration are injected. The listener is then told
         * that the HTML was loaded.
         *
         * @param view the WebView being loaded
         * @param url  the url being loaded
         */
        override fun onPageFinished(view: WebView, url: String) {
            Logging.logd("WebView finished loading: $url")
            super.onPageFinished(view, url)

            // Runs once per WebView; later page loads only notify onHtmlLoaded.
            if (!firstPageFinished) {
                // exec this only when the page is initially loaded
                injectJavaScript(MraidCommands.pageFinished())
                if (isMRAIDEnabled) {
                    implementation?.webViewFinishedLoading(this@ViewportWebView, initialMraidState)
                    startChecking()
                }
                // Set before the injections below, so a later fireMRAIDEnabled() takes its own
                // path to start the bridge.
                firstPageFinished = true
                // Environment, then message, then default configuration are sent to the page in
                // this order.
                setMraidEnvironment()
                setMessage()
                setDefaultMraidConfiguration()
            }

            mraidListener?.onHtmlLoaded()
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            Logging.logd("WebView shouldInterceptRequest: ${request.requestHeaders}")
            try {
                val url = request.url.toString().lowercase(Locale.getDefault())
                val mraidFileName = "mraid.min.js".lowercase(Locale.getDefault())
                // Matching is case-insensitive; any URL containing mraid.min.js is served from the
                // app assets instead of the network.
                if (url.contains(mraidFileName)) {
                    val sdkStream: InputStream = activity.assets.open("mraid.min.js")
                    return WebResourceResponse("text/javascript", "UTF-8", sdkStream)
                }
            } catch (e: Exception) {
                Logging.loge("", e)
            }
            return super.shouldInterceptRequest(view, request)
        }

        /**
         * @param view the WebView attempting the URL load
         * @param url  the URL to be loaded by this WebView
         * @return true from this method tells the WebView not to load the url
         */
        @Deprecated("Deprecated")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // After destroy() the WebView handles the URL itself and nothing is dispatched.
            if (isDestroyTriggered) {
                return false
            }

            Logging.logd("MRAID-toNative", "Loading URL: $url")

            // Script URLs are left to the WebView.
            if (url.startsWith(MraidCommands.JS)) {
                return false
            } else if (url.startsWith(MraidCommands.MRAID_SCHEME)) {
                val hostString: String? = Uri.parse(url).host
                // enable and open are dispatched even before MRAID is enabled, so the page can
                // turn the bridge on.
                if (isMRAIDEnabled || "enable" == hostString || "open" == hostString) {
                    implementation?.dispatchMraidCall(url)
                }
                return true
            } else {
                // Every other URL opens outside and the WebView stays on the message.
                fireAdClicked(url)
                return true
            }
        }

    }

}
