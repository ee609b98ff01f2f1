package sdk.main.core.inappmessaging;

import sdk.main.core.InAppMessageListener;

/**
 * What the display reports back about the message it shows: impression, click, dismissal and
 * display failures.
 */
public interface InAppMessagingDisplayCallbacks {
    void impressionDetected();

    void messageClicked(String clickUrl);

    void messageDismissed(InAppMessagingDismissType dismissType);

    void displayErrorEncountered(InAppMessageListener.ErrorMessageReason errorMessage);

    enum InAppMessagingDismissType {
        CLICK
    }
}
