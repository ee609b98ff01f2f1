/*
 * Shows an HTML in-app message as a full-window Compose overlay that hosts an MRAID web view.
 * viewportHtml checks the message first. The computed viewport must have a positive width and
 * height, and the HTML must be non-blank and, once decoded, reference mraid.min.js. If any check
 * fails, it reports the failure through ViewportHtmlCallbacks. Otherwise setupComposeView builds
 * one ViewportWebView, attaches an MraidListener that forwards load, error, click and dismiss
 * events to the callbacks, and adds a ComposeView to the activity's decor view. A shared
 * configuration state lets MRAID updates lay the viewport out again, and unloading fades the
 * overlay out and removes it.
 */
package sdk.main.core.inappmessaging.display

import android.app.Activity
import android.text.Html
import android.util.Log
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.ConsoleMessage
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import kotlinx.coroutines.launch
import sdk.main.core.inappmessaging.display.mraid.MraidListener
import sdk.main.core.inappmessaging.display.mraid.ViewportHtmlCallbacks
import sdk.main.core.inappmessaging.display.mraid.ViewportWebView
import sdk.main.core.inappmessaging.display.mraid.utils.ViewUtil
import sdk.main.core.inappmessaging.model.message.IAMMessage

const val MRAID_LOG_TAG = "MraidListenerTag"
/**
 * Duration in milliseconds, used for both the Compose fade-in tween and the View fade-out, which
 * needs it as a Long.
 */
const val ANIMATION_DURATION = 500

/**
 * Requires message.config to be non-null, since the !! below throws otherwise; viewportHtml only
 * calls this after computing metrics from that config.
 */
private fun setupComposeView(
    activity: Activity,
    message: IAMMessage,
    viewportHtmlCallbacks: ViewportHtmlCallbacks,
) {
    // Content draws behind the system bars while the message shows; the safeInsetsPadding
    // modifier below keeps the viewport clear of them.
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    val decorView = activity.window.decorView

    val composeView = ComposeView(activity)

    // Single state holder shared by the listener, which writes to it, and the composition, which
    // reads it, so an MRAID configuration update recomposes the overlay with the new layout.
    val configState = mutableStateOf(message.config!!)

    val mraidListener = object : MraidListener {
        override fun onInitFinished() {
            Log.d(MRAID_LOG_TAG, "onInitFinished called")
        }

        override fun onConfigurationUpdated(newConfig: Configuration) {
            Log.d(MRAID_LOG_TAG, "onConfigurationUpdated called with newConfig: $newConfig")
            configState.value = newConfig
        }

        // The dismiss callback fires only when shouldDismiss is true, but the fade-out and removal
        // below run in both cases.
        override fun onUnload(shouldDismiss: Boolean) {
            if (shouldDismiss) {
                viewportHtmlCallbacks.onDismiss()
            }

            // Fades out over ANIMATION_DURATION (500 ms), then detaches the compose view from the
            // window and lets the app's content fit the system bars again.
            composeView.animate()
                .alpha(0f)
                .setDuration(ANIMATION_DURATION.toLong())
                .setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction {
                    (decorView as? ViewGroup)?.removeView(composeView)
                    WindowCompat.setDecorFitsSystemWindows(activity.window, true)
                }
                .start()
        }

        override fun onStartLoadingHtml() {
            Log.d(MRAID_LOG_TAG, "onStartLoadingHtml called")
        }

        override fun onHtmlLoaded() {
            Log.d(MRAID_LOG_TAG, "onHtmlLoaded called")
            viewportHtmlCallbacks.onWebViewLoaded()
        }

        // Every HTML error is reported as HtmlNotLoaded; the error code is only logged and is not
        // passed on.
        override fun onHtmlError(errorCode: Int?, errorMessage: String?) {
            Log.d(MRAID_LOG_TAG, "onHtmlError called with errorCode: $errorCode, message: $errorMessage")
            viewportHtmlCallbacks.onViewFailed(
                MraidErrors.HtmlNotLoaded,
                errorMessage
            )
        }

        override fun onClicked(url: String?) {
            Log.d(MRAID_LOG_TAG, "onClicked called with url: $url")
            viewportHtmlCallbacks.onClicked(url)
        }

        override fun onClose() {
            Log.d(MRAID_LOG_TAG, "onClose called")
        }

        override fun onInjectJavaScript(uri: String) {
            Log.d(MRAID_LOG_TAG, "onInjectJavaScript called with uri: $uri")
        }

        // Reports the console message as handled only when one was supplied; a null message
        // returns false.
        override fun onJSConsole(message: ConsoleMessage?): Boolean {
            message?.let {
                Log.d(
                    MRAID_LOG_TAG,
                    "onJSConsole called with message: ${it.message()}, lineNumber: ${it.lineNumber()}, sourceId: ${it.sourceId()}"
                )
            }
            return message != null
        }
    }

    // Created once outside setContent so the same instance serves as the AndroidView factory
    // result and as the target of the overlay's unload click.
    val webView = ViewportWebView(activity, message)
    webView.mraidListener = mraidListener

    composeView.setContent {
        // remember returns the same configState object, so reading it here subscribes this
        // composition to the listener's updates.
        val configuration by remember { configState }
        val alpha = remember { Animatable(0f) } // Animation for fade-in
        val displayMetrics = LocalContext.current.resources.displayMetrics
        // Initial metrics come from the screen width in pixels, element 0 of
        // getScreenSizeAsPixels, and throw if getFinalViewportMetric returns null.
        val finalViewportMetrics = remember {
            mutableStateOf(
                configuration.getFinalViewportMetric(
                    ViewUtil.getScreenSizeAsPixels(activity)[0],
                    displayMetrics
                )!!
            )
        }
        // Keyed on the device configuration and the message configuration, so a rotation or an
        // MRAID update recomputes the viewport size and offsets.
        LaunchedEffect(LocalConfiguration.current, configuration) {
            finalViewportMetrics.value = configuration.getFinalViewportMetric(
                ViewUtil.getScreenSizeAsPixels(activity)[0],
                displayMetrics
            )!!
        }
        // Keyed on Unit, so the fade from 0 to 1 over 500 ms runs once while this composition
        // stays alive.
        LaunchedEffect(Unit) {
            launch {
                alpha.animateTo(1f, animationSpec = tween(ANIMATION_DURATION))
            }
        }
        // alpha is applied after the background, so the overlay tint fades in together with the
        // content.
        val modifier = Modifier
            .fillMaxSize()
            .safeInsetsPadding(activity, displayMetrics)
            .let {
                // The overlay color is parsed with android.graphics.Color.parseColor, which throws
                // on an unrecognized string, and its alpha is then replaced by the overlay
                // opacity. Tapping the dimmed area unloads the web view only when the overlay is
                // dismissible.
                if (configuration.shouldShowOverlay()) {
                    val overlay = configuration.overlay!!
                    val overlayColor =
                        Color(android.graphics.Color.parseColor(overlay.getColor())).copy(overlay.getOpacity())
                    it.background(overlayColor).then(
                        Modifier.clickable(
                            enabled = overlay.isDismissible,
                            onClick = {
                                webView.unload()
                            }
                        )
                    )
                } else {
                    it
                }
            }.alpha(alpha.value)
        Box(
            modifier,
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
        ) {
            // A missing width or height becomes 0.dp, which leaves the web view with no visible
            // area.
            val viewportWidth = finalViewportMetrics.value.width?.toDp(displayMetrics) ?: 0.dp
            val viewportHeight = finalViewportMetrics.value.height?.toDp(displayMetrics, false) ?: 0.dp
            // padding comes after size, so the top, bottom, start and end offsets sit inside the
            // fixed viewport box rather than enlarging it. A missing position falls back to
            // CENTER.
            AndroidView(
                factory = {
                    webView
                },
                modifier = Modifier
                    .size(
                        width = viewportWidth,
                        height = viewportHeight
                    )
                    .align((configuration.position ?: ViewportPosition.CENTER).alignment)
                    .padding(
                        top = finalViewportMetrics.value.top?.toDp(displayMetrics) ?: 0.dp,
                        bottom = finalViewportMetrics.value.bottom?.toDp(displayMetrics) ?: 0.dp,
                        start = finalViewportMetrics.value.start?.toDp(displayMetrics) ?: 0.dp,
                        end = finalViewportMetrics.value.end?.toDp(displayMetrics) ?: 0.dp
                    )
                    .alpha(alpha.value),
            )
        }
    }
    (decorView as? ViewGroup)?.addView(composeView)
}

/**
 * Entry point for showing a message. Each rejected message results in exactly one onViewFailed
 * call, and nothing is attached to the window.
 */
fun viewportHtml(
    activity: Activity,
    message: IAMMessage,
    viewportHtmlCallbacks: ViewportHtmlCallbacks
) {
    val finalViewportMetrics = message.config?.getFinalViewportMetric(
        ViewUtil.getScreenSizeAsPixels(activity)[0],
        activity.resources.displayMetrics
    )
    // For example, a config whose height resolves to 0, or a null config, fails here with
    // InvalidData and a null message.
    if ((finalViewportMetrics?.height?.value ?: 0f) > 0 &&
        (finalViewportMetrics?.width?.value ?: 0f) > 0 &&
        !message.html.isNullOrBlank()
    ) {
        // Decodes HTML entities, so escaped markup becomes real tags. The decoded text is stored
        // back on the message before it is passed on.
        message.html =
            Html.fromHtml(message.html, Html.FROM_HTML_MODE_LEGACY).toString()
        // The script check ignores case, so a reference to MRAID.MIN.JS also passes.
        if (message.html!!.contains("mraid.min.js", true)) {
            setupComposeView(
                activity,
                message,
                viewportHtmlCallbacks = viewportHtmlCallbacks
            )
        } else {
            viewportHtmlCallbacks.onViewFailed(
                MraidErrors.MraidJSNotFoundInHtml,
                "Does not contain mraid!"
            )
        }
    } else {
        viewportHtmlCallbacks.onViewFailed(MraidErrors.InvalidData, null)
    }
}
