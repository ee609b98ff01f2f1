/*
 * Defines the callbacks an app implements to follow in-app messages as they are triggered,
 * dismissed or clicked, plus an error callback that names the failure with an ErrorMessageReason
 * and a text. @Keep stops code shrinking from removing or renaming it.
 */
package sdk.main.core;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import sdk.main.core.inappmessaging.model.message.IAMMessage;

/**
 * Provides callbacks for in-app message lifecycle events.
 */
@Keep
public interface InAppMessageListener {
    void onMessageTrigger(IAMMessage message);
    void onMessageDismiss(IAMMessage message);
    void onMessageClick(IAMMessage message);
    void onError(ErrorMessageReason error, String message);

    enum ErrorMessageReason {
        MISSING_BINDING_ERROR,
        MESSAGE_NOT_SUPPORTED_ON_CURRENT_SDK_VERSION_ERROR,
        DEVICE_FAILED_TO_RESOLVE_INTENT_ERROR,
        UNSPECIFIED_IMAGE_RENDER_ERROR,
        IMAGE_FETCH_ERROR,
        IMAGE_DISPLAY_ERROR,
        IMAGE_UNSUPPORTED_FORMAT,
        MRAID_JS_NOT_FOUND_IN_HTML,
        HTML_LOAD_FAILED,
        INVALID_DATA;

        /**
         * Built once from values() to back the Kotlin-style entries accessor.
         */
        private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return ENTRIES;
        }
    }
}
