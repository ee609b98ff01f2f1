/*
 * Exposes the core SDK to JavaScript as the "InTrackReactNative" module. init copies the options
 * into an InTrackConfig owned by this instance, then calls CoreProxy.init; most other methods
 * forward directly to CoreProxy. The React context is kept in a static field so that the static
 * sendEvent can emit device events to JavaScript. Both the in-app message listener and
 * onHostResume use it, the latter reporting a notification tap found in the current activity's
 * intent. initNotificationService registers a receiver for the secure notification broadcast,
 * guarded by a permission scoped to the package.
 */
package ir.beltetra.android.sdk.react;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import ir.beltetra.android.sdk.InTrackConfig;
import ir.beltetra.android.sdk.UserDetails;
import ir.dorravo.reactnative.ReadableMapUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.main.core.CoreProxy;
import sdk.main.core.InAppMessageListener;
import sdk.main.core.inappmessaging.model.message.IAMMessage;

public class InTrackReactNative extends ReactContextBaseJavaModule implements LifecycleEventListener {

    public static final String TAG = "InTrackRNPlugin";
    /**
     * A static flag shared by all instances and set only from setLoggingEnabled; the init option
     * "loggingEnabled" goes to the config, not here.
     */
    protected static boolean loggingEnabled;
    /**
     * Each new module instance overwrites this field, so sendEvent and onMessageReceived use the
     * most recently constructed context.
     */
    private static ReactApplicationContext _reactContext;
    /**
     * init fills this config before passing it to CoreProxy.init; setLatitude and setLongitude
     * also write to it.
     */
    private final InTrackConfig config;
    private boolean isOnResumeBeforeInit = false;

    /**
     * Registering as a lifecycle listener is what makes onHostResume run and report notification
     * taps.
     */
    public InTrackReactNative(ReactApplicationContext reactContext) {
        super(reactContext);
        this.config = new InTrackConfig();
        _reactContext = reactContext;
        reactContext.addLifecycleEventListener(this);
    }

    /**
     * The React map is converted to JSON by InTrackUtils and wrapped in UserDetails for login and
     * profile updates.
     */
    private UserDetails getUserDetails(ReadableMap map) {
        JSONObject userObject = InTrackUtils.readableMapToJsonObject(map);
        return new UserDetails(userObject);
    }

    /**
     * Relies on the constructor having set _reactContext; the event is emitted through
     * RCTDeviceEventEmitter under eventName.
     */
    static void sendEvent(String eventName, ReadableMap params) {
        _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    /**
     * Element 0 is the event key, and the whole array, key included, is passed to
     * mapifyEventReadableArray for the segment data.
     */
    @ReactMethod
    public void event(final ReadableArray args) {
        String key = args.getString(0);

        CoreProxy.recordEvent(key, InTrackUtils.mapifyEventReadableArray(args));
    }

    /**
     * Tries the module's current activity first, then the stored context's.
     */
    Activity getActivity() {
        Activity activity = getCurrentActivity();
        if (activity == null && _reactContext != null) {
            activity = _reactContext.getCurrentActivity();
        }
        return activity;
    }

    @ReactMethod
    public void getDeviceId(final Callback callback) {
        String id = CoreProxy.getDeviceId();
        callback.invoke(id);
    }

    @Override
    public String getName() {
        return "InTrackReactNative";
    }

    @ReactMethod
    public void getUserId(final Callback callback) {
        String id = CoreProxy.getUserId();
        callback.invoke(id);
    }

    /**
     * Each missing option falls back to a default. The keys become empty strings, the file size
     * becomes -1 (which is skipped), and the booleans become false, except
     * autoTrackingUseShortName, which defaults to true.
     */
    @ReactMethod
    public void init(final ReadableMap options, final Promise promise) {
        final String appKey;
        if (options.hasKey("appKey")) {
            appKey = options.getString("appKey");
        } else {
            appKey = "";
        }

        final String authKey;
        if (options.hasKey("authKey")) {
            authKey = options.getString("authKey");
        } else {
            authKey = "";
        }

        // Only values above zero are applied later, so 0 and -1 both leave the SDK's own limit in
        // place.
        double sdkLocalStorageMaxFileSizeKey = -1;
        if (options.hasKey("sdkLocalStorageMaxFileSize")) {
            sdkLocalStorageMaxFileSizeKey = options.getDouble("sdkLocalStorageMaxFileSize");
        }

        boolean loggingEnabledKey = false;
        if (options.hasKey("loggingEnabled")) {
            loggingEnabledKey = options.getBoolean("loggingEnabled");
        }

        boolean crashReportingKey = false;
        if (options.hasKey("enableCrashReporting")) {
            crashReportingKey = options.getBoolean("enableCrashReporting");
        }
        Boolean noneStandardPhoneValidationKey = false;
        if (options.hasKey("nonStandardPhoneValidation")) {
            noneStandardPhoneValidationKey = options.getBoolean("nonStandardPhoneValidation");
        }

        boolean inAppMessagingKey = false;
        if (options.hasKey("enableInAppMessaging")) {
            inAppMessagingKey = options.getBoolean("enableInAppMessaging");
        }
        boolean autoTrackingUseShortNameKey = true;
        if (options.hasKey("autoTrackingUseShortName")) {
            autoTrackingUseShortNameKey = options.getBoolean("autoTrackingUseShortName");
        }
        boolean inAppMessagingActivityAndFragmentAutoTrackingKey = false;
        if (options.hasKey("inAppMessagingActivityAndFragmentAutoTracking")) {
            inAppMessagingActivityAndFragmentAutoTrackingKey = options.getBoolean("inAppMessagingActivityAndFragmentAutoTracking");
        }

        this.config.setAppKey(appKey);
        this.config.setAuthKey(authKey);
        this.config.setNoneStandardPhoneValidation(noneStandardPhoneValidationKey);
        this.config.setLoggingEnabled(loggingEnabledKey);
        this.config.setInternalData("js-rnb-android", "3.0.6");

        if (crashReportingKey) {
            this.config.enableCrashReporting();
        }

        if (inAppMessagingKey) {
            // The two auto-tracking flags take effect only here, so they are ignored unless
            // enableInAppMessaging is true.
            this.config.enableInAppMessaging(inAppMessagingActivityAndFragmentAutoTrackingKey, autoTrackingUseShortNameKey);

            // Click, dismiss and trigger callbacks are converted by InTrackUtils and emitted as JS
            // events; errors are not forwarded.
            InAppMessageListener listener = new InAppMessageListener() {
                @Override
                public void onError(InAppMessageListener.ErrorMessageReason reason, String description) {
                    return;
                }

                @Override
                public void onMessageClick(IAMMessage message) {
                    sendEvent(InTrackUtils.INAPP_MESSAGE_CLICKED_EVENT, InTrackUtils.convertInAppMessage(message));
                }

                @Override
                public void onMessageDismiss(IAMMessage message) {
                    sendEvent(InTrackUtils.INAPP_MESSAGE_DISSMISED_EVENT, InTrackUtils.convertInAppMessage(message));
                }

                @Override
                public void onMessageTrigger(IAMMessage message) {
                    sendEvent(InTrackUtils.INAPP_MESSAGE_TRIGGERED_EVENT, InTrackUtils.convertInAppMessage(message));
                }
            };

            this.config.setInAppListener(listener);
        }

        if (sdkLocalStorageMaxFileSizeKey > 0) {
            this.config.setSDKLocalStorageMaxFileSize(sdkLocalStorageMaxFileSizeKey);
        }

        // The Application comes from the current activity, so calling init before any activity
        // exists leaves it unset and only logs a warning.
        this.config.setContext(_reactContext);
        final Activity activity = getActivity();
        if (activity != null) {
            this.config.setApplication(activity.getApplication());
        } else {
            log("init, Activity is null, some features will not work", LogLevel.WARNING);
        }

        CoreProxy.init(this.config);

        if (this.isOnResumeBeforeInit) {
            this.isOnResumeBeforeInit = false;
        }

        // The promise resolves with "Success" once CoreProxy.init returns; nothing from the config
        // is echoed back.
        promise.resolve("Success");
    }

    /**
     * Does nothing without an activity, and any exception during push setup or receiver
     * registration is printed rather than passed to JS.
     */
    @ReactMethod
    public void initNotificationService() {
        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }
        try {
            CoreProxy.initPush(activity.getApplication());

            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(InTrackMessagingService.SECURE_NOTIFICATION_BROADCAST);

            InTrackMessagingReciever reciever = new InTrackMessagingReciever();
            // The permission name is the package name plus the postfix; for example
            // "com.example.app" gives "com.example.app.PushHandler.BROADCAST_PERMISSION".
            final String broadcastPermission = activity.getPackageName() + InTrackMessagingService.INTRACK_BROADCAST_PERMISSION_POSTFIX;
            // From API level 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED,
            // so only broadcasts from within the app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(reciever, intentFilter, broadcastPermission, null, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(reciever, intentFilter, broadcastPermission, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void isInitialized(final Promise promise) {
        boolean initialized = CoreProxy.isInitialized();
        promise.resolve(initialized);
    }

    @ReactMethod
    public void isLoggingEnabled(final Promise promise) {
        promise.resolve(loggingEnabled);
    }

    @ReactMethod
    public void logException(final ReadableArray args) {
        // Element 0 is the message and element 1 selects handled (true) or unhandled (false)
        // recording.
        String err = args.getString(0);
        boolean nonfatal = args.getBoolean(1);
        Exception ex = new Exception(err);
        if (nonfatal) {
            CoreProxy.recordHandledException(ex);
        } else {
            CoreProxy.recordUnhandledException(ex);
        }
    }

    @ReactMethod
    public void logJSException(final String err, final String nonfatal, final String segments) {
        Exception ex = new InTrackReactException(err, nonfatal, segments);
        CoreProxy.recordUnhandledException(ex);
    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public void onHostPause() {

    }

    /**
     * On each resume, the tap data is read from the activity's intent. An event is emitted only
     * when the result has an "id".
     */
    @Override
    public void onHostResume() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        JSONObject responseData = null;

        try {
            responseData = InTrackMessagingService.getBackgroundUserResponseData(activity.getIntent());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (responseData == null || !responseData.has("id")) {
            return;
        }

        try {
            // If conversion to a React map fails, the same event name is still emitted, carrying
            // only an "error" string.
            sendEvent(InTrackUtils.PUSH_MESSAGE_CLICKED_EVENT, InTrackUtils.convertJsonToMap(responseData));
        } catch (JSONException e) {
            WritableMap error = new WritableNativeMap();
            error.putString("error", e.getMessage());
            sendEvent(InTrackUtils.PUSH_MESSAGE_CLICKED_EVENT, error);
        }
    }

    @ReactMethod
    public void onMessageReceived(final ReadableMap data, final String appDisplayName) {
        // Only string-typed values are kept; numbers, booleans, arrays and nested maps in the
        // payload are dropped before display.
        Map<String, String> map = new HashMap<>();
        ReadableMapKeySetIterator it = data.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            if (data.getType(key) == ReadableType.String) {
                map.put(key, data.getString(key));
            }
        }

        InTrackMessagingService.onMessageReceived(map, appDisplayName, _reactContext);
    }

    @ReactMethod
    public void onTokenRefresh(final ReadableArray args) {
        // Element 0 is the token and element 1 the provider, which must be exactly "FCM" or "HMS";
        // any other string makes the refresh a no-op.
        String token = args.getString(0);
        String provider = args.getString(1);
        InTrackMessagingProvider messagingProvider = null;
        if (provider.equals("FCM")) {
            messagingProvider = InTrackMessagingProvider.FCM;
        } else if (provider.equals("HMS")) {
            messagingProvider = InTrackMessagingProvider.HMS;
        }
        if (messagingProvider != null) {
            InTrackMessagingService.onTokenRefresh(token, messagingProvider);
        }
    }

    @ReactMethod
    public void recordAttributionID(final ReadableArray args) {
        // The ID is read but not used; the call only emits a debug log.
        String attributionID = args.getString(0);
        log("recordAttributionID: Not implemented for Android", LogLevel.DEBUG);
    }

    @ReactMethod
    public void recordLogin(final ReadableMap userData) {
        CoreProxy.recordLogin(getUserDetails(userData));
    }

    @ReactMethod
    public void recordLogout() {
        CoreProxy.recordLogout();
    }

    @ReactMethod
    public void recordNavigation(final String screenName, final ReadableMap customVariables) {
        // Any failure while converting the variables or recording navigation is swallowed.
        try {
            CoreProxy.customNavigatedTo(screenName, ReadableMapUtils.toMap(customVariables));
        } catch (Exception e) {
        }
    }

    @ReactMethod
    public void setLatitude(final Double latitude) {
        this.config.setLatitude(latitude);
    }

    @ReactMethod
    public void setLoggingEnabled(final ReadableArray args) {
        // This sets only the static flag that log checks, not the config's logging setting.
        loggingEnabled = args.getBoolean(0);
    }

    @ReactMethod
    public void setLongitude(final Double longitude) {
        this.config.setLongitude(longitude);
    }

    @ReactMethod
    public void start() {
        // CoreProxy.onStart is still called with a null activity, after the warning.
        final Activity activity = getActivity();
        if (activity == null) {
            log("While calling 'start', Activity is null", LogLevel.WARNING);
        }
        CoreProxy.onStart(activity);
    }

    @ReactMethod
    public void stop() {
        CoreProxy.onStop();
    }

    @ReactMethod
    public void updateProfile(final ReadableMap userData) {
        CoreProxy.updateProfile(getUserDetails(userData));
    }

    /**
     * Convenience overload with no throwable.
     */
    static void log(String message, LogLevel level) {
        log(message, null, level);
    }

    static void log(String message, Throwable throwable, LogLevel level) {
        // All logging stops here when the static flag is off.
        if (!InTrackReactNative.loggingEnabled) {
            return;
        }

        switch (level) {
            case VERBOSE: {
                break;
            }
            case DEBUG: {
                break;
            }
            case INFO: {
                break;
            }
            case WARNING: {
                break;
            }
            case ERROR: {
                break;
            }
            default: {
                break;
            }
        }
    }

    enum LogLevel {
        INFO, DEBUG, VERBOSE, WARNING, ERROR;
    }

    public interface CCallback {
        void callback(String data);
    }
}
