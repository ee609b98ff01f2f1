package sdk.main.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * A module of the SDK. CoreInternal creates each one at init, calls initFinished once all exist,
 * and hands it the activity lifecycle.
 */
abstract class ModuleBase {
    final CoreInternal _int;

    ModuleBase(CoreInternal coreInternal) {
        this._int = coreInternal;
    }

    public void initFinished(Config config) {
    }

    void deviceIdChanged() {
    }

    void onActivityStarted(Activity activity) {
    }

    public void callbackOnActivityCreated(Activity activity, Bundle bundle) {
    }

    public void callbackOnActivityStarted(Activity activity) {
    }

    public void callbackOnActivityResumed(Activity activity) {
    }

    public void callbackOnActivityPaused(Activity activity) {
    }

    public void callbackOnActivityStopped(Activity activity) {
    }

    public void callbackOnActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void callbackOnActivityDestroyed(Activity activity) {
    }
}
