/*
 * Chainable setters over Config's public fields: each writes one or a few fields and returns this,
 * so an app builds the whole config in one expression for CoreProxy.init. Fields never set keep
 * Config's defaults.
 */
package ir.beltetra.android.sdk;

import android.app.Application;
import android.content.Context;

import sdk.main.core.Config;
import sdk.main.core.InAppMessageListener;

/**
 * The config an app builds for CoreProxy.init.
 */
public class InTrackConfig extends Config {
    public InTrackConfig setContext(Context context) {
        this.context = context;
        return this;
    }

    public InTrackConfig setApplication(Application application) {
        this.application = application;
        return this;
    }

    public InTrackConfig setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public InTrackConfig setAuthKey(String authKey) {
        this.authKey = authKey;
        return this;
    }

    public InTrackConfig setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
        return this;
    }

    public InTrackConfig setNoneStandardPhoneValidation(Boolean noneStandardPhoneValidation) {
        // Both null and FALSE store false.
        this.noneStandardPhoneValidation = Boolean.TRUE.equals(noneStandardPhoneValidation);
        return this;
    }

    /**
     * CoreInternal.init uses these only when both are non-null; otherwise it keeps the name and
     * version from CoreProxy.
     */
    public InTrackConfig setInternalData(String sdkName, String sdkVersion) {
        this.sdkName = sdkName;
        this.sdkVersion = sdkVersion;
        return this;
    }

    public InTrackConfig enableCrashReporting() {
        this.enableCrashReporting = true;
        return this;
    }

    /**
     * Always turns messaging on; there is no setter here that turns it off again.
     */
    public InTrackConfig enableInAppMessaging(boolean activityAndFragmentAutoTracking, boolean autoTrackingUseShortName) {
        this.enableInAppMessaging = true;
        this.inAppMessagingActivityAndFragmentAutoTracking = activityAndFragmentAutoTracking;
        this.autoTrackingUseShortName = autoTrackingUseShortName;
        return this;
    }

    public InTrackConfig setInAppListener(InAppMessageListener inAppListener) {
        this.inAppListener = inAppListener;
        return this;
    }

    /**
     * Megabytes; CoreInternal.init turns them into bytes with SharedPref.toBytes, and leaving it
     * unset keeps the default.
     */
    public InTrackConfig setSDKLocalStorageMaxFileSize(double megabytes) {
        this.sdkLocalStorageMaxFileSize = megabytes;
        return this;
    }

    /**
     * Boxed so that null, Config's default, means no value was given.
     */
    public InTrackConfig setLatitude(Double latitude) {
        this.latitude = latitude;
        return this;
    }

    public InTrackConfig setLongitude(Double longitude) {
        this.longitude = longitude;
        return this;
    }
}
