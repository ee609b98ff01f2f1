/*
 * The SDK's single instance behind CoreProxy: init checks the config, fills in missing storage,
 * creates the device id and the five modules, then hooks activity lifecycle callbacks. Modules sit
 * in the modules list, and every lifecycle forward walks it in that order. Getters that read
 * config_ or connectionQueue_ need init to have completed, as init alone sets them. onStart and
 * onStop are the manual entry points, used alongside or instead of the lifecycle callbacks.
 */
package sdk.main.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ir.beltetra.android.sdk.prefs.AppInfoPrefs;

/**
 * The SDK's single instance behind CoreProxy: it checks the config, makes the storage and the
 * modules, and hands them the lifecycle. Its logger works before init.
 */
public class CoreInternal {
    /**
     * Written with the app key on every successful init.
     */
    static final String APP_KEY_PREFERENCE = "ir.[Intrack].android.api.appkey";
    static final String USER_ID_PREFERENCE = "intrack.user_id";

    /**
     * Created at class load, so its logger L works before init.
     */
    static CoreInternal instance = new CoreInternal();

    /**
     * Defaults from CoreProxy; init replaces both only when the config gives a name and a version.
     */
    public String INTRACK_SDK_NAME = CoreProxy.getSdkName();
    public String INTRACK_SDK_VERSION_STRING = CoreProxy.getSdkVersion();

    public final ModuleLog L = new ModuleLog();
    public Context context_;
    Config config_;
    ConnectionQueue connectionQueue_;
    ModuleEvents moduleEvents;
    ModuleSessions moduleSessions;
    ModuleCrash moduleCrash;
    ModuleDynamicConfig moduleDynamicConfig;
    ModuleIAM moduleIAM;
    /**
     * List order is callback order: events, sessions, crash, dynamic config, then in-app
     * messaging.
     */
    final List<ModuleBase> modules = new ArrayList<>();
    Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private boolean initialized = false;

    public static CoreInternal sharedInstance() {
        return instance;
    }

    /**
     * Checks run in order: config and context, then the app key, then whether init ran already;
     * any failure logs and returns with nothing changed except the logging flag.
     */
    public synchronized void init(Config config) {
        if (config == null || config.context == null) {
            L.e("[Init] a config with a context is required, the SDK is not initialized");
            return;
        }
        // Set before the remaining checks, so a rejected or repeated call still changes whether
        // the SDK logs.
        L.enabled = config.loggingEnabled;
        if (config.appKey == null || config.appKey.isEmpty()) {
            L.e("[Init] an app key is required, the SDK is not initialized");
            return;
        }
        if (initialized) {
            L.w("[Init] the SDK is initialized already");
            return;
        }
        context_ = config.context;
        if (config.sdkName != null && config.sdkVersion != null) {
            INTRACK_SDK_NAME = config.sdkName;
            INTRACK_SDK_VERSION_STRING = config.sdkVersion;
        }
        // A SharedPref or AppInfoPrefs supplied in the config is used as is; only missing ones are
        // built from the context.
        if (config.sharedPref == null) {
            config.sharedPref = new SharedPref(context_, L);
        }
        // Overrides the storage limit only when the app set one; otherwise SharedPref keeps its
        // own value.
        if (config.sdkLocalStorageMaxFileSize != null) {
            config.sharedPref.maxStorageBytes = SharedPref.toBytes(config.sdkLocalStorageMaxFileSize);
        }
        if (config.appInfoPrefs == null) {
            config.appInfoPrefs = new AppInfoPrefs(context_);
        }
        config_ = config;
        config.sharedPref.setPreference(APP_KEY_PREFERENCE, config.appKey);
        // DeviceId reads from sharedPref, so this has to follow the lines that make sure
        // sharedPref exists.
        connectionQueue_ = new ConnectionQueue(new DeviceId(config.sharedPref));

        moduleEvents = new ModuleEvents(this, config);
        moduleSessions = new ModuleSessions(this);
        moduleCrash = new ModuleCrash(this);
        moduleDynamicConfig = new ModuleDynamicConfig(this, config);
        moduleIAM = new ModuleIAM(this, config);
        modules.add(moduleEvents);
        modules.add(moduleSessions);
        modules.add(moduleCrash);
        modules.add(moduleDynamicConfig);
        modules.add(moduleIAM);

        // Without an Application no lifecycle callbacks are registered, and only onStart and
        // onStop reach the modules.
        if (config.application != null) {
            lifecycleCallbacks = new LifecycleCallbacks();
            config.application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        // Already true while the modules run initFinished, and it stays true if a later step
        // throws.
        initialized = true;
        for (ModuleBase module : modules) {
            module.initFinished(config);
        }
        // A null result means no update to report; otherwise the returned data is recorded as a
        // system event.
        Map<String, Object> appUpdate = DeviceInfo.checkAppUpdated(context_);
        if (appUpdate != null) {
            moduleEvents.recordSystemEvent(DeviceInfo.APP_UPDATED_EVENT_KEY, appUpdate);
        }
        L.i("[Init] the SDK is initialized, device id " + getDeviceID());
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Config getConfig() {
        return config_;
    }

    public ModuleEvents events() {
        return moduleEvents;
    }

    public ModuleSessions sessions() {
        return moduleSessions;
    }

    public ModuleCrash crashes() {
        return moduleCrash;
    }

    public ModuleIAM iamModule() {
        return moduleIAM;
    }

    /**
     * Needs a completed init, since only init sets connectionQueue_.
     */
    public String getDeviceID() {
        return connectionQueue_.getDeviceId().getId();
    }

    /**
     * Needs a completed init, since only init sets config_.
     */
    public String getUserId() {
        return config_.sharedPref.getPreference(USER_ID_PREFERENCE);
    }

    void setUserId(String userId) {
        config_.sharedPref.setPreference(USER_ID_PREFERENCE, userId);
    }

    public long getCurrentTimeMs() {
        return UtilsTime.currentTimestampMs();
    }

    /**
     * Sessions get onStart first, then every module, sessions included, gets onActivityStarted in
     * list order.
     */
    public void onStart(Activity activity) {
        moduleSessions.onStart();
        for (ModuleBase module : modules) {
            module.onActivityStarted(activity);
        }
    }

    /**
     * Only the sessions module hears about the stop; the other modules are not told.
     */
    public void onStop() {
        moduleSessions.onStop();
    }

    /**
     * Each callback forwards to every module in list order, with the same activity and bundle it
     * received.
     */
    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            for (ModuleBase module : modules) {
                module.callbackOnActivityCreated(activity, bundle);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            for (ModuleBase module : modules) {
                module.callbackOnActivityStarted(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for (ModuleBase module : modules) {
                module.callbackOnActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (ModuleBase module : modules) {
                module.callbackOnActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (ModuleBase module : modules) {
                module.callbackOnActivityStopped(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            for (ModuleBase module : modules) {
                module.callbackOnActivitySaveInstanceState(activity, bundle);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for (ModuleBase module : modules) {
                module.callbackOnActivityDestroyed(activity);
            }
        }
    }
}
