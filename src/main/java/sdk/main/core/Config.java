package sdk.main.core;

import android.app.Application;
import android.content.Context;

import ir.beltetra.android.sdk.prefs.AppInfoPrefs;

/**
 * What CoreInternal.init is given. The app fills it through ir.beltetra.android.sdk.InTrackConfig;
 * sharedPref and appInfoPrefs are made at init when not given.
 */
public class Config {
    public Context context;
    public Application application;
    public String appKey;
    public String authKey = "";
    public SharedPref sharedPref;
    public AppInfoPrefs appInfoPrefs;
    public boolean collectAdvertisingId = false;
    public Double latitude;
    public Double longitude;
    public boolean loggingEnabled = false;
    public boolean enableCrashReporting = false;
    public boolean noneStandardPhoneValidation = false;
    public boolean enableInAppMessaging = false;
    public boolean inAppMessagingActivityAndFragmentAutoTracking = false;
    public boolean autoTrackingUseShortName = true;
    public InAppMessageListener inAppListener;
    /**
     * Local storage for the event queue, in megabytes; null keeps the SDK's default.
     */
    public Double sdkLocalStorageMaxFileSize;
    /**
     * Name and version the SDK reports, when a wrapper (such as the React Native bridge) sets them.
     */
    public String sdkName;
    public String sdkVersion;
}
