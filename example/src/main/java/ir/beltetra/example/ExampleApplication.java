package ir.beltetra.example;

import android.app.Application;

import ir.beltetra.android.sdk.InTrackConfig;

import sdk.main.core.CoreProxy;

/**
 * The app's part: init the SDK with in-app messaging on, and push.
 */
public class ExampleApplication extends Application {
    static final String APP_KEY = "AQID";

    @Override
    public void onCreate() {
        super.onCreate();
        CoreProxy.init(new InTrackConfig()
            .setContext(this)
            .setApplication(this)
            .setAppKey(APP_KEY)
            .enableInAppMessaging(true, true));
        CoreProxy.initPush(this);
    }
}
