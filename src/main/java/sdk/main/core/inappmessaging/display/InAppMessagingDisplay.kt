/*
 * Shows an in-app message as HTML over an activity and passes its events to two receivers:
 * per-message display callbacks and a longer-lived listener. displayMessage stores the message and
 * callbacks, then either rejects an unsupported layout or posts the HTML rendering to the
 * activity's content view. The anonymous ViewportHtmlCallbacks turns load, failure, click and
 * dismiss events into calls on both receivers. The pause and resume hooks separately track only
 * the name of the last resumed activity.
 */
package sdk.main.core.inappmessaging.display

import android.app.Activity
import android.view.View
import sdk.main.core.InAppMessageListener
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks
import sdk.main.core.inappmessaging.display.internal.Logging
import sdk.main.core.inappmessaging.display.mraid.ViewportHtmlCallbacks
import sdk.main.core.inappmessaging.model.MessageType
import sdk.main.core.inappmessaging.model.message.IAMMessage

class InAppMessagingDisplay internal constructor() {

    /**
     * Replaced on each displayMessage and cleared after a dismiss, so events after a dismiss reach
     * only the listener.
     */
    private var callbacks: InAppMessagingDisplayCallbacks? = null
    /**
     * Kept across messages until setListener or clearListener changes it.
     */
    private var inAppListener: InAppMessageListener? = null

    /**
     * Changed only by bind and unbind, and holds the activity's localClassName rather than the
     * Activity itself.
     */
    var currentlyBoundActivityName: String? = null
    /**
     * displayMessage must set this before any show method reads it, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var inAppMessage: IAMMessage

    /**
     * Bind this display object to an Activity.
     */
    private fun bindMessageToActivity(activity: Activity) {
        // Resuming an activity with the same name again changes nothing and logs nothing.
        if (currentlyBoundActivityName == null || currentlyBoundActivityName != activity.localClassName) {
            Logging.logi("Binding to activity: ${activity.localClassName}")
            currentlyBoundActivityName = activity.localClassName
        }
    }

    /**
     * Display the current IAMMessage on the given activity.
     */
    private fun showActiveMessage(activity: Activity) {
        // An unsupported layout is reported to the listener only, and the display callbacks get no
        // error.
        if (inAppMessage.layout == MessageType.UNSUPPORTED) {
            Logging.loge("The message being triggered is not supported by this version of the sdk.")
            inAppListener?.onError(
                InAppMessageListener.ErrorMessageReason.MESSAGE_NOT_SUPPORTED_ON_CURRENT_SDK_VERSION_ERROR,
                String.format("Message Type: %s, Message ID: %s", inAppMessage.layout, inAppMessage.id)
            )
        } else {
            val rootView = activity.findViewById<View>(android.R.id.content)
            // Posting runs the rendering later from the view's queue on the UI thread; if the
            // content view is not found, nothing is shown and no error is reported.
            rootView?.post {
                showHtmlInAppMessage(activity)
            }
        }

    }

    /**
     * Shows a html messageBody.
     */
    private fun showHtmlInAppMessage(activity: Activity) {
        viewportHtml(activity, inAppMessage, object : ViewportHtmlCallbacks {
            override fun onWebViewLoaded() {
                callbacks?.impressionDetected()
                inAppListener?.onMessageTrigger(inAppMessage)
            }

            override fun onViewFailed(reason: MraidErrors, message: String?) {
                // Only these three reasons are forwarded, each to both receivers with the matching
                // reason; any other reason is dropped silently.
                when (reason) {
                    MraidErrors.MraidJSNotFoundInHtml -> {
                        callbacks?.displayErrorEncountered(InAppMessageListener.ErrorMessageReason.MRAID_JS_NOT_FOUND_IN_HTML)
                        inAppListener?.onError(InAppMessageListener.ErrorMessageReason.MRAID_JS_NOT_FOUND_IN_HTML, message)
                    }
                    MraidErrors.HtmlNotLoaded -> {
                        callbacks?.displayErrorEncountered(InAppMessageListener.ErrorMessageReason.HTML_LOAD_FAILED)
                        inAppListener?.onError(InAppMessageListener.ErrorMessageReason.HTML_LOAD_FAILED, message)
                    }
                    MraidErrors.InvalidData -> {
                        callbacks?.displayErrorEncountered(InAppMessageListener.ErrorMessageReason.INVALID_DATA)
                        inAppListener?.onError(InAppMessageListener.ErrorMessageReason.INVALID_DATA, message)
                    }
                    else -> return
                }
            }

            override fun onDismiss() {
                // Dismissal is always reported as CLICK here, whatever closed the view.
                callbacks?.messageDismissed(InAppMessagingDisplayCallbacks.InAppMessagingDismissType.CLICK)
                inAppListener?.onMessageDismiss(inAppMessage)
                // Cleared after reporting so later events from this view do not reach the
                // callbacks of a dismissed message.
                callbacks = null
            }

            override fun onClicked(data: String?) {
                callbacks?.messageClicked(data)
                inAppListener?.onMessageClick(inAppMessage)
            }
        })
    }

    /**
     * Unbinds the display object from the given activity.
     */
    private fun unbindMessageFromActivity(activity: Activity) {
        // Unbinds only when the paused activity has the bound name, so pausing a different
        // activity keeps the binding.
        if (currentlyBoundActivityName != null && currentlyBoundActivityName == activity.localClassName) {
            Logging.logi("Unbinding from activity: ${activity.localClassName}")
            currentlyBoundActivityName = null
        }
    }

    fun displayMessage(
        activity: Activity,
        inAppMessage: IAMMessage,
        callbacks: InAppMessagingDisplayCallbacks?
    ) {
        // Both fields must be set before showActiveMessage, which reads them.
        this.inAppMessage = inAppMessage
        this.callbacks = callbacks
        showActiveMessage(activity)
    }

    /**
     * Unbinds this display from an activity onPause.
     */
    fun onActivityPaused(activity: Activity) {
        unbindMessageFromActivity(activity)
    }

    /**
     * Binds this display to an activity onResume.
     */
    fun onActivityResumed(activity: Activity) {
        bindMessageToActivity(activity)
    }

    fun clearListener() {
        this.inAppListener = null
    }

    fun setListener(inAppListener: InAppMessageListener?) {
        this.inAppListener = inAppListener
    }

}
