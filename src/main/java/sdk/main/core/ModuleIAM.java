/*
 * Keeps the set of in-app messages that can still be shown, stored by id in insertion order, and
 * passes them to ModuleIAMFlows, which matches them to screens and events. Messages arrive as a
 * JSON array or a list and are filtered by end date and remaining show count. The set is saved in
 * shared preferences under the user id, or the device id when there is no user id, and reloaded
 * from there. initFinished creates the flows and the display, restores saved messages, starts
 * MqttController and sets isEnabled; until then, the lifecycle callbacks and the screen forwarders
 * do nothing. displayProperMessage shows a message on the last bound activity, and its callbacks
 * record system events, then shrink or drop the entry and save the set again.
 */
package sdk.main.core;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks;
import sdk.main.core.inappmessaging.display.InAppMessagingDisplay;
import sdk.main.core.inappmessaging.model.message.IAMMessage;

public class ModuleIAM extends ModuleBase implements ModuleEvents.InTrackEventListener {
    /**
     * These keys are recorded as system events with an "id" segmentation: RECEIVED the first time
     * an id is accepted, IMPRESSION on display, CLICK and DISMISS on user action, and FAILED when
     * display fails.
     */
    static final String IMPRESSION_EVENT_KEY = "IN_APP_DELIVERED";
    static final String CLICK_EVENT_KEY = "IN_APP_CLICK";
    static final String RECEIVED_EVENT_KEY = "IN_APP_RECEIVED";
    static final String DISMISS_EVENT_KEY = "IN_APP_CLOSED";
    static final String FAILED_EVENT_KEY = "IN_APP_VIEW_FAILED";
    private final Gson gson = new Gson();
    /**
     * Set true only at the end of a successful initFinished; flows may be null while this is
     * false, so every forwarder checks it before touching flows.
     */
    boolean isEnabled = false;
    /**
     * Holds only accepted, unexpired messages; processStoredMessages replaces the whole map, so
     * code must not keep a reference to an older instance.
     */
    LinkedHashMap<String, IAMMessage> parsedMessages = new LinkedHashMap<>();
    ModuleLog L;

    public void customNavigatedTo(String screenName)
    {
        if(isEnabled){
            flows.customNavigatedTo(screenName);
        }
    }

    /**
     * Gson parses the string as a list of IAMMessage and passes it to the list overload; malformed
     * JSON is caught and logged, and the current messages stay unchanged.
     */
    synchronized void updateMessages(String newInAppMessages) {
        if (_int.isInitialized() == false) {
            L.e("[Intrack].init must be called before updateMessages");
            return;
        }
        if (newInAppMessages == null || newInAppMessages.isEmpty()) {
            L.e("[ModuleIAM] Trying to update messages with empty or null value, ignoring request");
            return;
        }
        try {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // IAMMessage objects instead of plain maps.
            ArrayList<IAMMessage> messages = gson.fromJson(newInAppMessages, new TypeToken<ArrayList<IAMMessage>>() {
            }.getType());
            updateMessages(messages);
        } catch (Exception e) {
            L.e("[ModuleIAM] updating inApp Messages failed " + e.getMessage());
        }
    }

    public void updateScreenData(Activity activity, Map<String, Object> screenData){
        if(isEnabled){
            flows.updateScreenData(activity, screenData);
        }
    }

    public void customNavigatedTo(String screenName, Map<String, Object> screenData)
    {
        if(isEnabled){
            flows.customNavigatedTo(screenName, screenData);
        }
    }

    /**
     * Merges instead of replacing. An id already present keeps its stored object, so a show count
     * lowered by earlier impressions is not reset. A new live id is recorded as received once. An
     * expired message, or one with show count 0, is removed even if it was present before.
     */
    synchronized void updateMessages(@Nullable List<IAMMessage> iamMessages) {
        if (_int.isInitialized() == false) {
            L.e("Intrack].init must be called before updateMessages");
            return;
        }
        if (iamMessages == null || iamMessages.isEmpty()) {
            L.e("[ModuleIAM] Trying to update messages with empty or null value, ignoring request");
            return;
        }
        try {
            if (L.logEnabled()) {
                L.d("[ModuleIAM] receive [" + iamMessages.size() + "] new messages");
            }
            long currentTime = CoreProxy.getCurrentTimeMs();
            for (IAMMessage message : iamMessages) {
                if (message == null) {
                    continue;
                }
                String id = message.getId();
                if (id == null){
                    // A message without an id gets the current time in milliseconds as its id, and
                    // setId writes it back so later callbacks use the same key. Two such messages
                    // in the same millisecond share a key, and the second is skipped as a
                    // duplicate.
                    id = String.valueOf(CoreProxy.getCurrentTimeMs());
                    message.setId(id);
                }
                // The end date counts as inclusive here (>= now), while processStoredMessages
                // drops a message whose end date equals now. Any show count other than zero
                // passes, negative values included.
                if ((message.getEndDate() == null || message.getEndDate().getTime() >= currentTime) && message.getShowCount() != 0) {
                    if (!parsedMessages.containsKey(id)) {
                        HashMap<String, Object> segmentation = new HashMap<>();
                        segmentation.put("id", id);
                        _int.events().recordSystemEvent(RECEIVED_EVENT_KEY, segmentation);
                        parsedMessages.put(id, message);
                    }
                } else {
                    parsedMessages.remove(id);
                }
            }
            L.d("[ModuleIAM] we have totally " + parsedMessages.size() + " message");
            // The set is saved before flows.processMessages runs, so storage already matches
            // memory if processing throws; the outer catch then only logs.
            storeMessages();
            processMessages();
        } catch (Exception e) {
            L.e("[ModuleIAM] updating inApp Messages failed " + e.getMessage());
        }
    }

    public void updateScreenData(Fragment fragment, Map<String, Object> screenData){
        if(isEnabled){
            flows.updateScreenData(fragment, screenData);
        }
    }

    public void updateScreenData(String screenName, Map<String, Object> screenData){
        if(isEnabled){
            flows.updateScreenData(screenName, screenData);
        }
    }

    /**
     * An empty type whose single instance is created in the constructor and held in iamInterface.
     */
    public static class IAM {
    }

    final IAM iamInterface;
    /**
     * The config argument is unused here; setup that needs config waits for initFinished.
     */
    ModuleIAM(final @NonNull CoreInternal coreInternal, Config config) {
        super(coreInternal);
        this.L = coreInternal.L;
        this.iamInterface = new IAM();
    }

    private void processMessages(){
        this.flows.processMessages();
    }

    /**
     * Reads the map saved under the user id, or the device id, and keeps only entries whose end
     * date is unset or still in the future; show count is not checked again on load. Errors are
     * logged at debug level and leave the map empty or partly filled.
     */
    private void processStoredMessages() {
        try {
            String key = _int.getUserId() == null ? _int.getDeviceID() : _int.getUserId();
            LinkedHashMap<String, IAMMessage> storedMessages = _int.config_.sharedPref.getIAMessages(key);
            // The map is replaced before the null check, so when nothing is stored for the new
            // key, messages held for the previous key are dropped from memory.
            this.parsedMessages = new LinkedHashMap<>();
            if (storedMessages != null) {
                L.d("[ModuleIAM] we have totally" + storedMessages.size() + "messages");
                long currentTime = CoreProxy.getCurrentTimeMs();
                for (Map.Entry<String, IAMMessage> entry : storedMessages.entrySet()) {
                    String id = entry.getKey();
                    IAMMessage message = entry.getValue();
                    // messages without an end date do not expire
                    if (message.getEndDate() == null || message.getEndDate().getTime() > currentTime) {
                        this.parsedMessages.put(id, message);
                    }
                }
                // Flows processing runs only when storage returned a map, so an empty store
                // triggers no processing.
                processMessages();
                L.d("[ModuleIAM] we have " + this.parsedMessages.size() + " stored message");
            }
        } catch (Exception e) {
            L.d("[ModuleIAM] processStoredMessages faced with error : " + e.getMessage());
        }
    }

    @Override
    public void callbackOnActivityCreated(Activity activity, Bundle bundle) {
        if(isEnabled)
        {
            flows.onActivityCreated(activity, bundle);
        }
    }

    @Override
    public void callbackOnActivityDestroyed(Activity activity) {
        if(isEnabled)
        {
            flows.onActivityDestroyed(activity);
        }
    }

    /**
     * The last non-null activity seen in paused, resumed or started; displayProperMessage shows
     * nothing while this is null.
     */
    private Activity currentlyBoundActivity;
    @Override
    public void callbackOnActivityPaused(Activity activity) {
        if(isEnabled)
        {
            if (activity != null) {
                currentlyBoundActivity = activity;
                flows.onActivityPaused(currentlyBoundActivity);
            }
            // we notify inAppMessagingDisplay in order to track activity changes
            if (inAppMessagingDisplay != null) {
                // The display gets the raw activity, which may be null, even though the bound
                // activity is updated only for non-null values.
                inAppMessagingDisplay.onActivityPaused(activity);
            }
            // While enabled, MqttController hears about every pause and resume.
            MqttController.INSTANCE.onActivityPaused();
        }
    }

    @Override
    public void callbackOnActivityResumed(Activity activity) {
        if(isEnabled)
        {
            if (activity != null) {
                currentlyBoundActivity = activity;
                flows.onActivityResumed(currentlyBoundActivity);
            }
            // we notify inAppMessagingDisplay in order to track activity changes
            if (inAppMessagingDisplay != null) {
                inAppMessagingDisplay.onActivityResumed(activity);
            }
            MqttController.INSTANCE.onActivityResume();
        }

    }

    @Override
    public void callbackOnActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if(isEnabled)
        {
            flows.onActivitySaveInstanceState(activity, bundle);
        }
    }

    @Override
    public void callbackOnActivityStarted(Activity activity) {
        if(isEnabled)
        {
            flows.onActivityStarted(activity);
        }
    }

    @Override
    public void callbackOnActivityStopped(Activity activity) {
        if(isEnabled)
        {
            flows.onActivityStopped(activity);
        }
    }


    /**
     * Trigger DeviceID Changing
     */
    @Override
    void deviceIdChanged() {
        // Not gated by isEnabled, and the saved messages are not reloaded here, unlike
        // updateUserId.
        MqttController.INSTANCE.updateDeviceId(_int.getDeviceID());
    }

    /**
     * Current InAppMessageDisplay instance
     */
    private InAppMessagingDisplay inAppMessagingDisplay;

    /**
     * Requires inAppMessagingDisplay to be set by initFinished; if it is not, the
     * NullPointerException is caught and logged. Each callback looks up parsedMessages by this
     * message's id, so a message removed in the meantime only logs a warning.
     */
    void displayProperMessage(IAMMessage messageForCurrentView) {
        if (messageForCurrentView == null) {
            return;
        }
        try {
            if (currentlyBoundActivity == null) {
                return;
            }
            inAppMessagingDisplay.displayMessage(currentlyBoundActivity, messageForCurrentView, new InAppMessagingDisplayCallbacks() {
                @Override
                public void impressionDetected() {
                    String id = messageForCurrentView.getId();
                    HashMap<String, Object> segmentation = new HashMap<>();
                    segmentation.put("id", id);
                    _int.events().recordSystemEvent(IMPRESSION_EVENT_KEY, segmentation);
                    IAMMessage message = parsedMessages.get(id);
                    if (message != null) {
                        try {
                            // Impression lowers the remaining count. For example, count 2 becomes
                            // 1, and the entry is kept and saved; count 1 becomes 0, and the entry
                            // is removed. put on an existing key keeps its original position in
                            // the LinkedHashMap.
                            message.decreaseShowCount();
                            int newCount = message.getShowCount();
                            L.i("[ModuleIAM] impressionDetected on message with message data:"+ message);
                            if (newCount <= 0) {
                                parsedMessages.remove(id);
                            } else {
                                parsedMessages.put(id, message);
                            }
                            storeMessages();
                        } catch (Exception e) {
                            L.e("[ModuleIAM] impressionDetected couldn't remove from parsedMessage" + e.getMessage());
                        }
                    } else {
                        L.w("[ModuleIAM] impressionDetected with id" + id + " but not found in parsedMessage (" + parsedMessages.size() + " message)");
                    }
                }

                @Override
                public void messageClicked(@Nullable String clickUrl) {
                    String id = messageForCurrentView.getId();
                    HashMap<String, Object> segmentation = new HashMap<>();
                    segmentation.put("id", id);
                    if (clickUrl != null && !clickUrl.isEmpty()) {
                        segmentation.put("actionUrl", clickUrl);
                    }
                    _int.events().recordSystemEvent(CLICK_EVENT_KEY, segmentation);
                    IAMMessage message = parsedMessages.get(id);
                    if (message != null) {
                        try {
                            // A click zeroes the count and removes the entry whatever count
                            // remained, so a clicked message is never shown again from this set.
                            message.setShowCount(0);
                            L.i("[ModuleIAM] try to remove message on messageClicked event" + " with message data:"+ message + "from parsedMessages");
                            parsedMessages.remove(id);
                            storeMessages();
                        } catch (Exception e) {
                            L.e("[ModuleIAM] messageClicked couldn't remove from parsedMessage" + e.getMessage());
                        }
                    } else {
                        L.w("[ModuleIAM] messageClicked with id" + id + " but not found in parsedMessage (" + parsedMessages.size() + " message)");
                    }


                }

                @Override
                public void messageDismissed(InAppMessagingDismissType dismissType) {
                    String id = messageForCurrentView.getId();
                    HashMap<String, Object> segmentation = new HashMap<>();
                    segmentation.put("id", id);
                    // The dismiss type object itself goes into the segmentation, not a string form
                    // of it.
                    segmentation.put("dismissType", dismissType);
                    _int.events().recordSystemEvent(DISMISS_EVENT_KEY, segmentation);
                    IAMMessage message = parsedMessages.get(id);
                    if (message != null) {
                        try {
                            message.setShowCount(0);
                            L.i("[ModuleIAM] try to remove message on messageDismissed event" + " with message data:"+ message + "from parsedMessages");
                            parsedMessages.remove(id);
                            storeMessages();
                        } catch (Exception e) {
                            L.e("[ModuleIAM] messageDismissed couldn't remove from parsedMessage" + e.getMessage());
                        }
                    } else {
                        L.w("[ModuleIAM] messageDismissed with id" + id + " but not found in parsedMessage (" + parsedMessages.size() + " message)");
                    }
                }

                @Override
                public void displayErrorEncountered(InAppMessageListener.ErrorMessageReason errorMessage) {
                    String id = messageForCurrentView.getId();
                    HashMap<String, Object> segmentation = new HashMap<>();
                    segmentation.put("id", id);
                    segmentation.put("reason", errorMessage);
                    _int.events().recordSystemEvent(FAILED_EVENT_KEY, segmentation);
                    IAMMessage message = parsedMessages.get(id);
                    if (message != null) {
                        try {
                            // A display failure also drops the message for good, the same way a
                            // click or dismiss does.
                            message.setShowCount(0);
                            parsedMessages.remove(id);
                            storeMessages();
                        } catch (Exception e) {
                            L.e("[ModuleIAM] displayErrorEncountered couldn't remove from parsedMessage" + e.getMessage());
                        }
                    } else {
                        L.w("[ModuleIAM] displayErrorEncountered with id" + id + " but not found in parsedMessage (" + parsedMessages.size() + " message)");
                    }
                }
            });
        } catch (Exception e) {
            L.e("[ModuleIAM] displaying message(" + messageForCurrentView + ") " + " got error" + e.getMessage());
        }
    }

    /**
     * Returns the field itself, not a copy, so callers see later changes, and any change they make
     * alters the module's state directly.
     */
    @NonNull
    public Map<String, IAMMessage> getParsedMessages() {
        return parsedMessages;
    }


    @Override
    public void initFinished(Config config) {
        // In temporary device id mode, initialisation stops here, so isEnabled stays false and
        // flows stays null.
        if (_int.connectionQueue_.getDeviceId().temporaryIdModeEnabled() == true) {
            return;
        }
        if (config.enableInAppMessaging) {
            L.v("[ModuleIAM] Initialising");
            if(config.autoTrackingUseShortName)
            {
                L.d("[ModuleIAM] Enabling automatic view tracking short names");
            }

            // flows is created before the application check; if config.application is null, flows
            // exists but the module stays disabled.
            flows = new ModuleIAMFlows(this);
            if (config.application != null && config.enableInAppMessaging) {
                this.inAppMessagingDisplay = new InAppMessagingDisplay();
                if(config.inAppListener != null){
                    this.inAppMessagingDisplay.setListener(config.inAppListener);
                }
                // Order matters: processStoredMessages calls flows.processMessages, so flows must
                // already exist. isEnabled is set only after MQTT init, so callbacks before that
                // point are ignored.
                processStoredMessages();
                MqttController mqttController = MqttController.INSTANCE;
                mqttController.init(config.context.getApplicationContext());
                mqttController.initIAM();
                isEnabled = true;
                if(config.inAppMessagingActivityAndFragmentAutoTracking == false)
                {
                    L.d("[ModuleIAMFlows] screenTracking is off, so we add a starting page");
                    // With automatic tracking off, a synthetic start screen gives flows a current
                    // screen. It must follow isEnabled = true, because customNavigatedTo ignores
                    // calls while the module is disabled.
                    this.customNavigatedTo("[INT]_START_PAGE", null);
                }
            }
        }
    }

    @Override
    void onActivityStarted(Activity activity) {
        if (isEnabled) {
            if (activity != null) {
                currentlyBoundActivity = activity;
            }
        }
    }

    @Override
    public void onEventRaised(@NonNull String key, @Nullable Map<String, Object> data, @Nullable UserDetails userDetails, @NonNull UtilsTime.Instant timestamp, boolean isHistory, boolean isAutoLogEvent) {
        if (!isEnabled) {
            return;
        }
        // Every raised event, history and auto-logged events included, is passed to flows
        // unfiltered.
        flows.onEventRaised(key, data, userDetails, timestamp, isHistory, isAutoLogEvent);
    }

    /**
     * Saves the whole map under the same key that processStoredMessages reads, with the user id
     * taking precedence over the device id.
     */
    protected void storeMessages() {
        String key = _int.getUserId() == null ? _int.getDeviceID() : _int.getUserId();
        _int.config_.sharedPref.setIAMessages(parsedMessages, key);
    }

    /**
     * Tells MqttController first, then reloads the saved messages under whatever key
     * _int.getUserId() now yields, replacing the in-memory set.
     */
    synchronized void updateUserId(String userId) {
        MqttController.INSTANCE.updateUserId(userId);
        processStoredMessages();
    }

    /**
     * Null until initFinished reaches its enable branch; all uses are guarded by isEnabled except
     * processMessages, which runs only after flows is created.
     */
    private ModuleIAMFlows flows;
}
