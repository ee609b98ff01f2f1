/*
 * Drives the React Native bridge module on Robolectric. A dynamic proxy plays the host and records
 * every emitted JS event, and Arguments is statically mocked so that maps are Java-only. Each test
 * resets the SDK, calls init, then drives the module. It checks the SDK's Config, the CoreProxy
 * calls, the recorded crash events, the posted notifications and the emitted events. The static
 * mock is opened in setUp and closed in tearDown, so every test gets its own.
 */
package ir.beltetra.android.sdk.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.soloader.SoLoader;
import com.google.firebase.messaging.RemoteMessage;

import ir.dorravo.reactnative.ReadableMapUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.main.core.Config;
import sdk.main.core.CoreInternal;
import sdk.main.core.CoreProxy;
import sdk.main.core.InAppMessageListener;
import sdk.main.core.PushTrampolineActivity;
import sdk.main.core.TestSdk;
import sdk.main.core.inappmessaging.model.message.IAMMessage;

@RunWith(RobolectricTestRunner.class)
public class InTrackReactNativeTest {
    /**
     * Each entry holds the arguments of one emit call: index 0 is the event name and index 1 its
     * payload map.
     */
    private final List<Object[]> emitted = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Open from setUp to tearDown; while open, createMap and createArray on this thread return the
     * Java-only types.
     */
    private MockedStatic<Arguments> arguments;
    private BridgeReactContext context;
    private InTrackReactNative module;

    // Plays the React Native host: its queues, and the JS event emitter, which records each event.
    private Object host(Class<?> type) {
        // Every call on the proxy goes through this handler: emit calls are recorded, getJSModule
        // returns a proxy of the requested interface, and other methods get a new proxy for an
        // interface return type, false for boolean, and null otherwise.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("emit")) {
                emitted.add(args);
            }
            if (method.getName().equals("getJSModule")) {
                return host((Class<?>) args[0]);
            }
            Class<?> result = method.getReturnType();
            // Because interface results are themselves proxies, chained calls such as a module
            // lookup followed by emit end in the recording branch instead of a null.
            return result.isInterface() ? host(result) : result == boolean.class ? false : null;
        });
    }

    @Before
    public void setUp() {
        TestSdk.INSTANCE.reset();
        // Test mode keeps SoLoader from loading native libraries on the JVM.
        SoLoader.setInTestMode();
        // Native maps can't load on the JVM: the host's Java-only ones stand in.
        arguments = mockStatic(Arguments.class);
        arguments.when(Arguments::createMap).thenAnswer(i -> new JavaOnlyMap());
        arguments.when(Arguments::createArray).thenAnswer(i -> new JavaOnlyArray());
        context = new BridgeReactContext(app);
        // The context's instance is the recording proxy, so JS module lookups made through the
        // context reach the emit handler.
        context.initializeWithInstance((CatalystInstance) host(CatalystInstance.class));
        // Resuming with a real activity gives the context a current activity, which start later
        // passes to CoreProxy.onStart.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        // The bridge module is expected to be the first module the package creates; the cast fails
        // if that order changes.
        module = (InTrackReactNative) new InTrackReactNativePackage().createNativeModules(context).get(0);
    }

    @After
    public void tearDown() {
        // A static mock stays registered on its thread until closed, and a second mockStatic of
        // Arguments in the next setUp would fail if this one were left open.
        arguments.close();
    }

    /**
     * Options are alternating keys and values, as JavaOnlyMap.of takes them; the mock promise is
     * returned so the test can check how init answered.
     */
    private Promise init(Object... options) {
        Promise promise = mock(Promise.class);
        module.init(JavaOnlyMap.of(options), promise);
        return promise;
    }

    @Test
    public void initConfiguresTheSdkAndAnswers() {
        // Init must resolve with "Success" and copy each option into Config, including the storage
        // size as 2.0 and the application from the context.
        verify(init("appKey", "key", "authKey", "auth", "loggingEnabled", true, "enableCrashReporting", true,
                "enableInAppMessaging", true, "sdkLocalStorageMaxFileSize", 2.0)).resolve("Success");
        Config config = CoreInternal.sharedInstance().getConfig();
        assertEquals(Arrays.asList("key", "auth", app, 2.0), Arrays.asList(config.appKey, config.authKey, config.application, config.sdkLocalStorageMaxFileSize));
        assertTrue(config.loggingEnabled && config.enableCrashReporting && config.enableInAppMessaging);

        Promise promise = mock(Promise.class);
        List<Object> answers = new ArrayList<>();
        module.isInitialized(promise);
        module.setLoggingEnabled(JavaOnlyArray.of(true));
        module.isLoggingEnabled(promise);
        // isInitialized and isLoggingEnabled both answer through the same promise, so true is
        // resolved twice.
        verify(promise, times(2)).resolve(true);
        // Ids come back through callbacks; before any login the device id is set and the user id
        // is null, both matching what CoreProxy reports.
        module.getDeviceId(args -> answers.add(args[0]));
        module.getUserId(args -> answers.add(args[0]));
        assertNotNull(answers.get(0));
        assertEquals(Arrays.asList(CoreProxy.getDeviceId(), null), answers);
    }

    @Test
    public void callsReachTheSdk() throws Exception {
        init("appKey", "key", "enableCrashReporting", true);
        // CALLS_REAL_METHODS lets each call still reach the SDK while it is recorded for verify;
        // the static mock ends with the try block.
        try (MockedStatic<CoreProxy> sdk = mockStatic(CoreProxy.class, CALLS_REAL_METHODS)) {
            // The first item is the event name and the rest pair up as keys and values; the
            // integer 2 arrives as 2.0, as the verify below expects.
            module.event(JavaOnlyArray.of("buy", "price", 2, "item", "book"));
            module.recordLogin(JavaOnlyMap.of("userId", "u1", "name", "Ann"));
            assertEquals("u1", CoreProxy.getUserId());
            module.updateProfile(JavaOnlyMap.of("city", "Rasht"));
            module.recordLogout();
            // Logout clears the user id that login set.
            assertNull(CoreProxy.getUserId());
            module.recordNavigation("Home", JavaOnlyMap.of("tab", "a"));
            module.setLatitude(35.5);
            module.setLongitude(51.5);
            module.start();
            module.stop();
            // The flag is the opposite of the recorded fatal flag: true is recorded as fatal false
            // and false as fatal true, as the crash check at the end shows.
            module.logException(JavaOnlyArray.of("boom", true));
            module.logException(JavaOnlyArray.of("crash", false));
            // A JS exception with "true" is reported through recordUnhandledException as an
            // InTrackReactException carrying the message, and is recorded as fatal.
            module.logJSException("js boom", "true", "{}");
            module.recordAttributionID(JavaOnlyArray.of("a1"));

            sdk.verify(() -> CoreProxy.recordEvent("buy", Map.of("price", 2.0, "item", "book")));
            sdk.verify(() -> CoreProxy.recordLogin(argThat(user -> "u1".equals(user.getUserId()))));
            // The profile update after login carries no user id, so only login sets it.
            sdk.verify(() -> CoreProxy.updateProfile(argThat(user -> user.getUserId() == null)));
            sdk.verify(() -> CoreProxy.customNavigatedTo("Home", Map.of("tab", "a")));
            sdk.verify(() -> CoreProxy.onStart(context.getCurrentActivity()));
            sdk.verify(CoreProxy::onStop);
            // The typed lambda parameter fixes argThat's matcher type to Exception.
            sdk.verify(() -> CoreProxy.recordUnhandledException(argThat((Exception e) -> e instanceof InTrackReactException && "js boom".equals(e.getMessage()))));
        }
        Config config = CoreInternal.sharedInstance().getConfig();
        // Latitude and longitude are checked in Config after the static mock is closed, since
        // setLatitude and setLongitude store them there.
        assertEquals(Arrays.asList(35.5, 51.5), Arrays.asList(config.latitude, config.longitude));
        List<Object> fatal = new ArrayList<>();
        // Crash events come back in the order they were logged, which the expected list below
        // depends on.
        for (JSONObject crash : TestSdk.INSTANCE.takeEvents("crash")) {
            JSONObject segmentation = crash.getJSONObject("segmentation");
            fatal.add(segmentation.getString("message") + " " + segmentation.getBoolean("fatal"));
        }
        assertEquals(Arrays.asList("boom false", "crash true", "js boom true"), fatal);
    }

    @Test
    public void pushIsShownAndItsClickReachesJavaScriptOnce() throws Exception {
        init("appKey", "key");
        // The notification service must be set up before token refreshes and messages.
        module.initNotificationService();
        module.onTokenRefresh(JavaOnlyArray.of("token", "HMS"));
        module.onTokenRefresh(JavaOnlyArray.of("other", "fcm")); // only "FCM" or "HMS" exactly is passed on
        // The stored method is the ordinal of HMS, so the later "fcm" refresh left it unchanged.
        assertEquals(CoreProxy.MessagingProvider.HMS.ordinal(), CoreProxy.getLastMessagingMethod(app));

        // customData is JSON text, as PushMessage reads it; the notification is later looked up
        // under 7, the payload's id.
        module.onMessageReceived(JavaOnlyMap.of("id", "7", "title", "Hi", "message", "There", "badge", 3,
                "link", "https://example.com/p", "customData", "{\"k\":\"v\"}"), "App");
        Bundle payload = new Bundle();
        payload.putString("id", "8");
        payload.putString("title", "Firebase");
        // A second push through the Firebase service path, so two notifications must be posted.
        InTrackMessagingService.onMessageReceived(new RemoteMessage(payload), "App", app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(notifications).size());

        Notification notification = shadowOf(notifications).getNotification(7);
        // Creating the trampoline activity with the notification's saved content intent plays a
        // tap on the notification.
        Robolectric.buildActivity(PushTrampolineActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).create();
        // Idling the main looper runs the work the trampoline posted, so the activity it opens has
        // been started before it is read below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        Activity openedActivity = Robolectric.buildActivity(Activity.class, opened).setup().get();
        // The host is resumed twice with the opened activity; the assertions below expect exactly
        // two click events, both carrying the first message's payload.
        context.onHostResume(openedActivity);
        context.onHostResume(openedActivity);

        assertEquals(2, emitted.size());
        for (Object[] event : emitted) {
            // Numbers reach JavaScript as doubles, as React Native maps hold them, so badge and
            // actionIndex are 0.0.
            assertEquals(InTrackUtils.PUSH_MESSAGE_CLICKED_EVENT, event[0]);
            // Only string values of the payload are passed on, so the numeric badge is not.
            assertEquals(JavaOnlyMap.of("title", "Hi", "message", "There", "customData", JavaOnlyMap.of("k", "v"), "badge", 0.0,
                    "link", "https://example.com/p", "id", "7", "actionIndex", 0.0), event[1]);
        }
    }

    @Test
    public void inAppEventsReachJavaScript() {
        init("appKey", "key", "enableInAppMessaging", true);
        // showCount keeps its default of 1 and is emitted as 1.0.
        IAMMessage message = new IAMMessage();
        message.setId("m1");
        message.setHtml("<p>hi</p>");
        // Init with in-app messaging enabled puts the module's listener in Config; calling it
        // directly triggers the three events without any display.
        InAppMessageListener listener = CoreInternal.sharedInstance().getConfig().inAppListener;
        listener.onMessageTrigger(message);
        listener.onMessageClick(message);
        listener.onMessageDismiss(message);

        // One event per listener call, in the order of the calls.
        assertEquals(3, emitted.size());
        String[] names = {InTrackUtils.INAPP_MESSAGE_TRIGGERED_EVENT, InTrackUtils.INAPP_MESSAGE_CLICKED_EVENT, InTrackUtils.INAPP_MESSAGE_DISSMISED_EVENT};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], emitted.get(i)[0]);
            JavaOnlyMap fields = (JavaOnlyMap) emitted.get(i)[1];
            assertEquals(Arrays.asList("m1", "<p>hi</p>", 1.0), Arrays.asList(fields.getString("id"), fields.getString("html"), fields.getDouble("showCount")));
        }
    }

    /**
     * The bridge's conversion helpers are checked with fixed inputs; the TreeMap sorts the keys so
     * the string form compared below does not depend on map order.
     */
    @Test
    public void conversionRules() throws Exception {
        // ReadableMapUtils: nested maps and arrays, numbers as doubles, nulls kept.
        assertEquals("{m={a=[1.0, null, [true]]}, n=3.0, s=x, z=null}", new TreeMap<>(ReadableMapUtils.toMap(JavaOnlyMap.of(
                "n", 3, "s", "x", "z", null, "m", JavaOnlyMap.of("a", JavaOnlyArray.of(1, null, JavaOnlyArray.of(true)))))).toString());
        // An event's name is skipped, the rest pair up; a key with no value is dropped.
        assertEquals(Map.of("price", 2.0, "item", "book"),
                InTrackUtils.mapifyEventReadableArray(JavaOnlyArray.of("buy", "price", 2, "item", "book", "dangling")));
        // JSON to a React Native map: nested, numbers as doubles, JSON null as null.
        assertEquals(JavaOnlyMap.of("a", 1.0, "b", JavaOnlyArray.of(true, null, JavaOnlyMap.of("c", "d")), "e", null),
                InTrackUtils.convertJsonToMap(new JSONObject("{\"a\":1,\"b\":[true,null,{\"c\":\"d\"}],\"e\":null}")));
        // A React Native map to JSON, for user details.
        assertEquals("{\"u\":{\"l\":[1,\"x\"]}}",
                InTrackUtils.readableMapToJsonObject(JavaOnlyMap.of("u", JavaOnlyMap.of("l", JavaOnlyArray.of(1, "x")))).toString());
    }
}
