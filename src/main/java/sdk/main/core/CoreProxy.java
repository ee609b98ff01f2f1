/*
 * Static facade that forwards public SDK calls to the shared CoreInternal instance, or to
 * PushHandler, DeviceInfo and CustomChannelHandler, so callers never reach those classes directly.
 * Most forwarding methods wrap the call in a try/catch, log the error through the shared logger
 * and return a neutral value such as "", false, 0 or -1 instead of throwing. The screen-data,
 * navigation and several getter methods have no catch, so their exceptions reach the caller. The
 * longest path is displayMessage, which sends delivery logs, builds a missing push id, routes
 * in-app payloads to the IAM module and drops already shown pushes using a cache kept in
 * SharedPref. Only after those steps does it hand the payload to PushHandler.
 */
package sdk.main.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreProxy {
    /**
     * String constants naming SDK features; each value is the literal text, and starRating is the
     * only one with a hyphen.
     */
    public static class SdkFeatureNames {
        public static final String sessions = "sessions";
        public static final String events = "events";
        public static final String push = "push";
        public static final String iam = "iam";
        public static final String apm = "apm";
        public static final String crashes = "crashes";
        public static final String feedback = "feedback";
        public static final String starRating = "star-rating";
        public static final String location = "location";
        public static final String users = "users";
        public static final String attribution = "attribution";
    }
    /**
     * Selects the push provider passed to initNotificationService and the two-argument
     * onTokenRefresh.
     */
    public enum MessagingProvider {
        FCM,
        HMS
    }
    /**
     * Returns the version name of the SDK
     *
     * @return version name of the SDK
     */
    public static String getSdkVersion(){
        return "3.0.6";
    }
    /**
     * Returns the name of the SDK
     *
     * @return name of the SDK
     */
    public static String getSdkName() {
        return "java-native-android";
    }
    /**
     * Returns the version code of the SDK
     *
     * @return version code of the SDK, or -1 if it cannot be read
     */
    public static long getSDKVersionCode(){
        // Any exception while reading the version code, including one from reaching the shared
        // instance's context, turns into the -1 fallback.
        try{
            return DeviceInfo.getSdkVersionCode(CoreInternal.sharedInstance().context_);
        } catch (Exception e){
        }
        return -1;
    }

    /**
     * Returns device's android ID
     *
     * @return String
     */
    public static String getDeviceId() {
        // On failure the error is logged and "" is returned, so callers should treat an empty id
        // as unavailable rather than expect an exception.
        try{
            return CoreInternal.sharedInstance().getDeviceID();
        } catch (Exception error) {
            CoreInternal.sharedInstance().L.e("Exception occurred in getting device id, " + error.getMessage());
            return "";
        }
    }

    /**
     * Returns current User Id
     *
     * @return current user id
     */
    public static String getUserId() {
        try {
            return CoreInternal.sharedInstance().getUserId();
        } catch (Exception error) {
            CoreInternal.sharedInstance().L.e("Exception occurred in getting user id, " + error.getMessage());
            return "";
        }
    }

    /**
     * Returns the identifier used as advertising id, which is the device id
     *
     * @return device id
     */
    public static String getIFA() {
        // Returns the same value as getDeviceId but without its try/catch, so an exception here
        // propagates to the caller.
        return CoreInternal.sharedInstance().getDeviceID();
    }

    /**
     * Returns OS name
     *
     * @return OS name
     */
    public static String getOS(){
        return DeviceInfo.getOS();
    }

    /**
     * Returns OS version
     *
     * @return OS version
     */
    public static String getOSVersion(){
        return DeviceInfo.getOSVersion();
    }

    /**
     * Returns OS version code
     *
     * @return OS version code
     */
    public static long getOSVersionCode(){
        return DeviceInfo.getOSVersionCode();
    }

    /**
     * Returns App Key
     *
     * @return AppKey
     */
    public static String getAppKey() {
        // Reads config_ on the shared instance with no guard, unlike the guarded getters above.
        return CoreInternal.sharedInstance().config_.appKey;
    }
    /**
     * Returns Auth Key
     *
     * @return Auth Key
     */
    public static String getAuthKey(){
        return CoreInternal.sharedInstance().config_.authKey;
    }

    /**
     * Returns Package name
     *
     * @return Package name
     */
    public static String getPackageName(){
        try{
            return DeviceInfo.getAppId(CoreInternal.sharedInstance().context_);
        } catch (Exception e){
            return "";
        }
    }

    /**
     * Returns whether tracking limit is enabled
     *
     * @return always false
     */
    public static boolean isTrackingLimitedEnabled(){
        return false;
    }

    /**
     * Returns true if COPPA is enabled
     *
     * @return always false
     */
    public static boolean isCoppaEnabled(){
        return false;
    }
    /**
     * Returns current time
     *
     * @return current time in milliseconds
     */
    public static long getCurrentTimeMs(){
        return CoreInternal.sharedInstance().getCurrentTimeMs();
    }
    public static void init(Config config) {
        try {
        // A failing init is only logged, so a caller learns of it only through isInitialized.
        CoreInternal.sharedInstance().init(config);
        } catch (Exception error) {
            CoreInternal.sharedInstance().L.e("Exception occurred in initialization, " + error.getMessage());
        }
    }

    public static void initNotificationService(Application application, MessagingProvider messagingProvider) {
        try {
            // The redirection-check flag is set before PushHandler.init runs on this path;
            // initPush calls the one-argument init and leaves the flag as it is.
            PushHandler.useAdditionalIntentRedirectionChecks = true;
            PushHandler.init(application, messagingProvider);
        } catch (Exception error) {
            CoreInternal.sharedInstance().L.e("Exception occurred in notification service initialization, " + error.getMessage());
        }
    }
    /**
     * Return initialization status of SDK
     *
     * @return true if SDK is initialized, false otherwise
     */
    public static boolean isInitialized() {
        try {
        return CoreInternal.sharedInstance().isInitialized();
        } catch (Exception error) {
            CoreInternal.sharedInstance().L.e("Exception occurred in getting initialization status " + error.getMessage());
        }
        return false;
    }

    /**
     * Initialize push notification
     */
    public static void initPush(Application application) {
        try {
        PushHandler.init(application);
        }catch (Exception error) {
            CoreInternal.sharedInstance().L.e("Exception occurred in initializing push, " + error.getMessage());
        }
    }

    public static void onTokenRefresh(String token, MessagingProvider messagingProvider) {
        try {
        PushHandler.onTokenRefresh(token, messagingProvider);
        }catch (Exception error) {
            CoreInternal.sharedInstance().L.e("Exception occurred in refreshing token, " + error.getMessage());
        }
    }

    public static void onTokenRefresh(String token) {
        try {
            PushHandler.onTokenRefresh(token);
        }catch (Exception error) {
            CoreInternal.sharedInstance().L.e("Exception occurred in refreshing token, " + error.getMessage());
        }
    }
    public static void recordCustomChannelClick(Context context, String customChannelId) {
        try {
        CustomChannelHandler.recordEvent(context, customChannelId, CustomChannelHandler.EventType.CLICK);
        } catch (Exception error){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording CustomChannelClick, " + error.getMessage());
        }
    }

    public static void recordCustomChannelDelivery(Context context, String customChannelId) {
        try {
        CustomChannelHandler.recordEvent(context, customChannelId, CustomChannelHandler.EventType.DELIVERY);
        } catch (Exception error){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording CustomChannelDelivery, " + error.getMessage());
        }
    }

    /**
     * Returns true for in-app payloads, false for a push already shown or any caught error, and
     * otherwise PushHandler's result. The map must be mutable, because an id may be written into
     * it.
     */
    public static Boolean displayMessage(Context context, final Map<String, String> data, String logInterceptionKey, int requestCode, Intent sourceIntent) {
        try {
            String pushId = data.get("id");
            String trackingId = data.get("trackingId");
            // An id built below differs with each arrival, so a push is told apart by its tracking
            // id when it has one.
            String cacheId = trackingId != null ? trackingId : pushId;
        // Runs for every call, before in-app routing and the duplicate check, so repeated or
        // in-app pushes still send their delivery logs.
        sendPushDeliveryLog(data);
        // An id is built only when the payload has a tracking id but no id of its own; a payload
        // with neither keeps no id and skips the duplicate check below.
        if(pushId == null && trackingId != null){
            SharedPref sp;
            // When init has not run, for example in a process started only to handle a push, a
            // fresh SharedPref over the caller's context is read instead of the configured one.
            if(CoreInternal.sharedInstance().isInitialized()){
                sp = CoreInternal.sharedInstance().config_.sharedPref;
            } else{
                sp = new SharedPref(context, new ModuleLog());
            }
            // build a push id from the tracking id and the current user
            JSONObject jsonObject = new JSONObject();
            try{
                jsonObject.put("id", trackingId);
                String userId = sp.getPreference("intrack.user_id");
                String deviceId = sp.getPreference("ir.[Intrack].android.api.DeviceId.id");
                byte[] appKeyBytes = Base64.decode(sp.getPreference("ir.[Intrack].android.api.appkey"), Base64.DEFAULT);
                int productId = 0;
                // Folds the decoded bytes into one int, most significant first. For bytes 0x01,
                // 0x02 the steps are 0, then (0<<8)+1 = 1, then (1<<8)+2 = 258. With more than
                // four bytes the shifts push earlier bytes out of the 32-bit int, so only the last
                // four remain and the result may be negative. An empty array gives 0.
                for(byte b:appKeyBytes){
                    productId = (productId << 8) + (b & 0xFF);
                }
                jsonObject.put("productId", productId);
                jsonObject.put("timestamp",  UtilsTime.currentTimestampMs());
                // A stored user id takes precedence; the device id is sent as anonymousId only
                // when no user id is stored.
                if(userId != null){
                    jsonObject.put("userId", userId);
                }else{
                    jsonObject.put("anonymousId", deviceId);
                }
                // With Base64.DEFAULT the output may contain line breaks. The id is the Base64 of
                // the JSON text, so the same trackingId yields a different id whenever the
                // timestamp differs; repeats are caught by cacheId.
                pushId = Base64.encodeToString(jsonObject.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            }  catch (JSONException e) {
                // On a JSONException pushId stays null, and that null is still written into data
                // under "id".
                e.printStackTrace();
            }
            data.put("id", pushId);

        }

        //check if this is inapp push, then redirect to IAM handler
        if (data.containsKey("pushType") && Objects.equals(data.get("pushType"), "IN_APP")) {
            CoreInternal.sharedInstance().moduleIAM.updateMessages(data.get("messages"));
            return true;
        }

        if (cacheId != null){
            // The cache is looked up by tracking id when present, so two arrivals of the same
            // tracked push match even though their built ids differ.
            PushAmpCacheMessage pushAmpCacheMessage = SharedPref.getCachedPushMessage(cacheId, context);
            if (pushAmpCacheMessage == null || !pushAmpCacheMessage.getShowed()){
                // The push is recorded as shown before PushHandler runs, so a later display
                // failure still makes the next arrival with the same cacheId return false.
                SharedPref.addCachedPushMessage(new PushAmpCacheMessage(cacheId, true), context, true);
            } else {
                return false;
            }
        }

        // The string map is first turned into a message object by decodeMessage, and then
        // displayed with the caller's request code and source intent.
        return PushHandler.displayMessage(context, PushHandler.decodeMessage(data), logInterceptionKey, requestCode, sourceIntent);
        } catch (Exception error){
            CoreInternal.sharedInstance().L.e("Exception occurred in displaying message, " + error.getMessage());
        }
        return false;
    }


    /**
     * Returns last messaging method used
     *
     * @param context context of application
     * @return last messaging method
     */
    public static int getLastMessagingMethod(Context context) {
        try {
            return PushHandler.getLastMessagingMethod(context);
        } catch (Exception error){
            CoreInternal.sharedInstance().L.e("Exception occurred in getting last messaging method, " + error.getMessage());
        }
        // 0 is the fallback when the stored method cannot be read.
        return 0;
    }

    /**
     * Implementation of Session to record UserDetails
     * @param userDetails UserDetails object
     */
    public static void recordLogin(UserDetails userDetails){
        try {
            // Login goes through the sessions module; any failure there is only logged.
            CoreInternal.sharedInstance().sessions().recordLogin(userDetails);
        } catch (Exception error){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording login, " + error.getMessage());
        }
    }

    /**
     * Records a logout in the session module
     */
    public static void recordLogout(){
        try {
            CoreInternal.sharedInstance().sessions().recordLogout();
        } catch (Exception error){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording logout, " + error.getMessage());
        }
    }

    /**
     * Notifies the SDK that an activity has started
     */
    public static void onStart(Activity activity){
        try {
            // Passes the started activity to the shared instance; onStop below takes no activity.
            CoreInternal.sharedInstance().onStart(activity);
        } catch (Exception error){
            CoreInternal.sharedInstance().L.e("Exception occurred in onStart, " + error.getMessage());
        }
    }

    /**
     * Notifies the SDK that an activity has stopped
     */
    public static void onStop(){
        try {
            CoreInternal.sharedInstance().onStop();
        } catch (Exception error){
            CoreInternal.sharedInstance().L.e("Exception occurred in onStop, " + error.getMessage());
        }
    }


    /**
     * Updates the user profile with the given UserDetails
     */
    public static void updateProfile(UserDetails userDetails){
        try {
            CoreInternal.sharedInstance().sessions().updateProfile(userDetails);
        } catch (Exception error){
            CoreInternal.sharedInstance().L.e("Exception occurred in updating profile, " + error.getMessage());
        }
    }

    /**
     * Event handler method to capture an event
     */
    public static void recordEvent(String key){
        try {
            // Records the event with an empty segmentation map rather than null.
            CoreInternal.sharedInstance().events().recordEvent(key, new HashMap<>());
        } catch (Exception error){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording event, " + error.getMessage());
        }
    }

    /**
     * Event handler method to capture an event
     */
    public static void recordEvent(String key, Map<String, Object> segmentation){
        try {
        CoreInternal.sharedInstance().events().recordEvent(key, segmentation);
        } catch (Exception error){
            CoreInternal.sharedInstance().L.e("Exception occurred in recording event, " + error.getMessage());
        }
    }

    public static void recordUnhandledException(final Throwable throwable) {
        try {
        // Separate Throwable and Exception overloads exist, so an Exception argument binds to the
        // Exception overload at compile time.
        CoreInternal.sharedInstance().crashes().recordUnhandledException(throwable);
        } catch (Exception error){
            CoreInternal.sharedInstance().L.e("Exception occurred in recordUnhandledException, " + error.getMessage());
        }
    }
    public static void recordUnhandledException(final Exception exception) {
        try {
            CoreInternal.sharedInstance().crashes().recordUnhandledException(exception);
        } catch (Exception error) {
            CoreInternal.sharedInstance().L.e("Exception occurred in recordUnhandledException, " + error.getMessage());
        }
    }

    public static void recordHandledException(final Throwable throwable) {
        try {
            // Same routing as the unhandled variants, but through the crashes module's
            // handled-exception method.
            CoreInternal.sharedInstance().crashes().recordHandledException(throwable);
        } catch (Exception error){
            CoreInternal.sharedInstance().L.e("Exception occurred in recordHandledException, " + error.getMessage());
        }
    }
    public static void recordHandledException(final Exception exception) {
        try {
            CoreInternal.sharedInstance().crashes().recordHandledException(exception);
        } catch (Exception error) {
            CoreInternal.sharedInstance().L.e("Exception occurred in recordHandledException, " + error.getMessage());
        }
    }

    /**
     * Passes screen data to the in-app messaging module
     */
    public static void updateScreenData(Activity activity, Map<String, Object> screenData){
        // These screen-data and navigation methods call the IAM module without a try/catch, so any
        // exception propagates to the caller.
        CoreInternal.sharedInstance().iamModule().updateScreenData(activity, screenData);
    }
    public static void updateScreenData(Fragment fragment, Map<String, Object> screenData){
        CoreInternal.sharedInstance().iamModule().updateScreenData(fragment, screenData);
    }
    public static void updateScreenData(String screenName, Map<String, Object> screenData){
        CoreInternal.sharedInstance().iamModule().updateScreenData(screenName, screenData);
    }
    public static void customNavigatedTo(String screenName){
        CoreInternal.sharedInstance().iamModule().customNavigatedTo(screenName);
    }
    public static void customNavigatedTo(String screenName, Map<String, Object> screenData){
        CoreInternal.sharedInstance().iamModule().customNavigatedTo(screenName, screenData);
    }
    /**
     * Every exception from either log check is swallowed so delivery logging cannot stop
     * displayMessage.
     */
    private static void sendPushDeliveryLog(@NonNull Map<String, String> data) {
        try {
            CoreInternal.sharedInstance().L.v("[Delivery Log] checking source for delivery log sending.");
            // The two checks run independently, so a single payload can send both a silent-push
            // log and a cached-id log.
            sendLogOnSilentPushInTrack(data);
            sendLogOnDebugFieldInBody(data);
        } catch (Exception ignored) {

        }
    }

    private static void sendLogOnSilentPushInTrack(@NonNull Map<String, String> data) {
        if (Utils.isSilentPushFromInTrack(data)) {
            CoreInternal.sharedInstance().L.v("[Delivery Log] Silent Push From InTrack Detected");
            // sendLog is called in addition to the verbose trace lines around it.
            CoreInternal.sharedInstance().L.sendLog("Silent Push message received");
            CoreInternal.sharedInstance().L.v("[Delivery Log] delivery Log sent");
        } else {
            CoreInternal.sharedInstance().L.v("[Delivery Log] message is not Silent Push From InTrack");
        }
    }

    private static void sendLogOnDebugFieldInBody(@NonNull Map<String, String> data) {
        if (Utils.isMessageDebugActive(data)) {
            CoreInternal.sharedInstance().L.v("[Delivery Log] debug key found and is true");
            // The cache is read through the shared instance's context_, not through the context
            // passed to displayMessage.
            List<PushAmpCacheMessage> cachedMessages = SharedPref.getCachedPushMessages(CoreInternal.sharedInstance().context_);
            // The cached messages are turned into one string by Utils, which is then sent with a
            // fixed prefix.
            String cachedMessagesIDsToBeLogged = Utils.adaptCacheMessage4Log(cachedMessages);
            String messageArrivalBody = "cached push IDs: " + cachedMessagesIDsToBeLogged;

            CoreInternal.sharedInstance().L.v("[Delivery Log] " + messageArrivalBody);
            CoreInternal.sharedInstance().L.sendLog(messageArrivalBody);
        } else {
            CoreInternal.sharedInstance().L.v("[Delivery Log] data does not contain `debug` or `debug: true`");
        }
    }

}
