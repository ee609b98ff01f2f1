/*
 * Runs the SDK end to end under Robolectric with ExampleApplication as the app, printing each
 * result instead of asserting on it. run starts the androidx startup provider, launches
 * ExampleActivity, records an event and a login, then posts a push and replays its click through
 * PushTrampolineActivity. Next it feeds an in-app message and finds the WebView that shows it with
 * findWebView, then builds the React Native module, initialises it and sends an event. Last it
 * prints the events stored in shared preferences.
 */
package ir.beltetra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.soloader.SoLoader;

import ir.beltetra.android.sdk.UserDetails;
import ir.beltetra.android.sdk.react.InTrackReactNative;
import ir.beltetra.android.sdk.react.InTrackReactNativePackage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import sdk.main.core.CoreProxy;
import sdk.main.core.PushTrampolineActivity;

/**
 * Runs the example app on Robolectric and prints what the SDK gave back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleApp {
    /**
     * A one-element array holding an HTML-layout in-app message whose "html" value is
     * entity-escaped, sized by fallbackMetric to 80 percent of the width and 200 dp of height.
     */
    private static final String IN_APP_MESSAGES = "[{\"id\":\"welcome\",\"showCount\":1,\"layout\":\"HTML\","
        + "\"html\":\"&lt;script src='mraid.min.js'&gt;&lt;/script&gt;&lt;p&gt;Welcome!&lt;/p&gt;\","
        + "\"config\":{\"fallbackMetric\":{\"width\":{\"value\":80,\"unit\":\"PERCENT\"},"
        + "\"height\":{\"value\":200,\"unit\":\"DP\"}}}}]";

    @Test
    public void run() throws Exception {
        // Creates androidx startup's InitializationProvider under this authority, so its
        // initializers run before the activity is built.
        Robolectric.setupContentProvider(InitializationProvider.class, "ir.beltetra.android.sdk.androidx-startup");
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start, resume and visible, so it has a window
        // and decor view for the in-app message search below.
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = screen.get();
        CoreProxy.onStart(activity);
        System.out.println("SDK initialized: " + CoreProxy.isInitialized() + ", device id " + CoreProxy.getDeviceId());

        Map<String, Object> purchase = new HashMap<>();
        purchase.put("item", "book");
        CoreProxy.recordEvent("purchase", purchase);
        // UserDetails takes "userId" as the user id and stores every other key, here "name", as a
        // profile value.
        CoreProxy.recordLogin(new UserDetails(new JSONObject("{\"userId\":\"user-1\",\"name\":\"Ann\"}")));
        System.out.println("User id: " + CoreProxy.getUserId());

        Map<String, String> push = new HashMap<>();
        push.put("id", "101");
        push.put("title", "Hello");
        push.put("message", "A push from the example");
        System.out.println("Push displayed: " + CoreProxy.displayMessage(app, push, "Example", android.R.drawable.ic_dialog_info,
            new Intent(app, ExampleActivity.class)));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The shadow lists every notification posted so far, so this loop runs once per
        // notification and is skipped if displayMessage posted none.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
            // The Intent wrapped by the notification's PendingIntent, i.e. what tapping it would
            // launch.
            Intent click = shadowOf(notification.contentIntent).getSavedIntent();
            // Pausing the example screen, running the trampoline through its whole lifecycle and
            // resuming again mimics the user leaving for the tap and coming back.
            screen.pause();
            Robolectric.buildActivity(PushTrampolineActivity.class, click).setup().pause().stop().destroy();
            screen.resume();
            // getNextStartedActivity takes the next intent started from the app off its queue, or
            // gives null when none is left.
            System.out.println("Notification clicked, started: " + shadowOf(app).getNextStartedActivity());
        }

        Map<String, String> inApp = new HashMap<>();
        inApp.put("pushType", "IN_APP");
        inApp.put("messages", IN_APP_MESSAGES);
        CoreProxy.displayMessage(app, inApp, "Example", 0, null);
        // Runs the tasks posted to the main looper, so the message view has been added before the
        // search.
        ShadowLooper.idleMainLooper();
        WebView message = findWebView(activity.getWindow().getDecorView());
        System.out.println("In-app message shown: "
            + (message == null ? "none" : shadowOf(message).getLastLoadDataWithBaseURL().data));

        // Test mode keeps SoLoader from loading native libraries in the JVM.
        SoLoader.setInTestMode();
        BridgeReactContext reactContext = new BridgeReactContext(app);
        // onHostResume makes the activity the context's current activity.
        reactContext.onHostResume(activity);
        // The package returns a one-element list, so index 0 is the InTrackReactNative module.
        InTrackReactNative module = (InTrackReactNative) new InTrackReactNativePackage().createNativeModules(reactContext).get(0);
        module.init(JavaOnlyMap.of("appKey", ExampleApplication.APP_KEY, "enableInAppMessaging", true), new PromiseImpl(
            result -> System.out.println("React Native init: " + result[0]),
            error -> System.out.println("React Native init failed: " + error[0])));
        // Laid out as mapifyEventReadableArray reads it: the event name first, then key, value
        // pairs, here screen = home.
        module.event(JavaOnlyArray.of("rn_event", "screen", "home"));

        // A missing entry falls back to "[]", so the list below is then empty.
        JSONArray queued = new JSONArray(app.getSharedPreferences("ir.[Intrack].android.api.SharedPref", 0)
            .getString("ir.[Intrack].android.api.events", "[]"));
        System.out.println("Queued events (" + queued.length() + "):");
        for (int i = 0; i < queued.length(); i++) {
            JSONObject event = queued.getJSONObject(i);
            // optJSONObject gives null for an event with no segmentation object, printed as
            // "null".
            System.out.println("  " + event.getString("key") + " " + event.optJSONObject("segmentation"));
        }
    }

    /**
     * Depth-first: the view itself is checked first, then its children in order; the first WebView
     * found wins and null means none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
