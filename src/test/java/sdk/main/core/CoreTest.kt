/*
 * Robolectric tests of the SDK core, driven through CoreProxy and TestSdk. Each test initialises
 * the SDK with a config, acts through the public calls, then drains the queued events with
 * TestSdk.takeEvents and checks their keys and segmentation. They cover identity and preferences
 * across a re-init, app-update detection, event queueing and its size limit, login and logout,
 * phone validation, crash capture, session bounds and logging. A Recorder module added to the
 * core's module list shows which events and activity callbacks the core forwards to its modules.
 */
package sdk.main.core

import android.app.Activity
import android.os.Bundle
import ir.beltetra.android.sdk.UserDetails
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /** A module that records what the core hands to its modules. */
    private class Recorder : ModuleBase(CoreInternal.sharedInstance()), ModuleEvents.InTrackEventListener {
        /**
         * Entries in the order the core delivered them, prefixed "event " for raised events so
         * lifecycle entries can be filtered out.
         */
        val seen = mutableListOf<String>()
        override fun onEventRaised(key: String, data: MutableMap<String, Any>?, userDetails: sdk.main.core.UserDetails<*>?, timestamp: UtilsTime.Instant, isHistory: Boolean, isAutoLogEvent: Boolean) {
            seen += "event $key"
        }
        override fun onActivityStarted(activity: Activity) { seen += "started" }
        override fun callbackOnActivityCreated(activity: Activity, bundle: Bundle?) { seen += "created" }
        override fun callbackOnActivityResumed(activity: Activity) { seen += "resumed" }
    }

    /**
     * Appending to the core's module list is what makes the core deliver events and activity
     * callbacks to the recorder; it must run after init.
     */
    private fun recorder() = Recorder().also { CoreInternal.sharedInstance().modules += it }

    /**
     * Edits the package info that the shadow package manager returns, so a following init sees
     * this build; versionName becomes e.g. "1.0" for code 1, which the update test reads back as
     * previousVersion.
     */
    private fun setAppVersion(code: Int) {
        shadowOf(TestSdk.app.packageManager).getInternalMutablePackageInfo(TestSdk.app.packageName).apply {
            @Suppress("DEPRECATION")
            versionCode = code
            versionName = "$code.0"
        }
    }

    @Test
    fun initGivesAnIdentityThatSurvivesARestart() {
        val before = System.currentTimeMillis()
        // The internal data pair is what device metrics later report as sdkName and sdkVersion.
        TestSdk.init(TestSdk.config().setAuthKey("auth").setInternalData("js-rnb-android", "9.9"))
        assertTrue(CoreProxy.isInitialized())
        val deviceId = CoreProxy.getDeviceId()
        assertTrue(deviceId.isNotEmpty())
        // Without a separate advertising id, the IFA reported equals the device id.
        assertEquals(deviceId, CoreProxy.getIFA())
        assertEquals(TestSdk.APP_KEY, CoreProxy.getAppKey())
        assertEquals("auth", CoreProxy.getAuthKey())
        assertEquals(TestSdk.app.packageName, CoreProxy.getPackageName())
        assertNotEquals(-1L, CoreProxy.getSDKVersionCode())
        assertTrue(CoreProxy.getCurrentTimeMs() in before..System.currentTimeMillis())
        // Both the app key and the generated device id are persisted under these preference keys,
        // which is what lets the id survive the re-init below.
        val prefs = SharedPref(TestSdk.app, ModuleLog())
        assertEquals(TestSdk.APP_KEY, prefs.getPreference("ir.[Intrack].android.api.appkey"))
        assertEquals(deviceId, prefs.getPreference("ir.[Intrack].android.api.DeviceId.id"))
        val metrics = DeviceInfo.getDeviceMetrics(TestSdk.app)
        assertEquals("js-rnb-android", metrics["sdkName"])
        assertEquals("9.9", metrics["sdkVersion"])

        // A second init with the default config must reuse the stored device id rather than
        // generate a new one.
        TestSdk.init()
        assertEquals(deviceId, CoreProxy.getDeviceId())
    }

    @Test
    fun initFailsWithoutAppKeyOrContext() {
        // An empty app key stops init and, with logging on, leaves a log line mentioning the app
        // key.
        TestSdk.init(TestSdk.config().setAppKey("").setLoggingEnabled(true))
        assertFalse(CoreProxy.isInitialized())
        assertTrue(ShadowLog.getLogsForTag(ModuleLog.TAG).any { it.msg.contains("app key") })
        TestSdk.init(TestSdk.config().setContext(null))
        assertFalse(CoreProxy.isInitialized())
        // A failed init leaves the device id as an empty string rather than null.
        assertEquals("", CoreProxy.getDeviceId())
    }

    @Test
    fun aLaterStartWithAHigherVersionRecordsTheUpdate() {
        setAppVersion(1)
        // At first start there is no previous build to compare, so no update event is queued.
        TestSdk.init()
        assertTrue(TestSdk.takeEvents(DeviceInfo.APP_UPDATED_EVENT_KEY).isEmpty())
        setAppVersion(2)
        TestSdk.init()
        // Raising the build from 1 to 2 between inits queues exactly one update event holding the
        // new build 2, previous build 1 and previous version "1.0".
        val update = TestSdk.takeEvents(DeviceInfo.APP_UPDATED_EVENT_KEY).single().getJSONObject("segmentation")
        assertEquals(2, update.getInt("build"))
        assertEquals(1, update.getInt("previousBuild"))
        assertEquals("1.0", update.getString("previousVersion"))
    }

    @Test
    fun eventsAreQueuedOnceAndRaisedToListeners() {
        TestSdk.init()
        val recorder = recorder()
        CoreProxy.recordEvent("open")
        CoreProxy.recordEvent("buy", mapOf("item" to "book", "count" to 2))
        // System events go through the same queue and listeners as public ones.
        CoreInternal.sharedInstance().events().recordSystemEvent("sdk_event", hashMapOf())
        // A null or empty key is rejected, so neither of these two calls queues an event or
        // reaches listeners.
        CoreProxy.recordEvent(null)
        CoreProxy.recordEvent("", mapOf("item" to "book"))

        val events = TestSdk.takeEvents()
        assertEquals(listOf("open", "buy", "sdk_event"), events.map { it.getString("key") })
        assertEquals("book", events[1].getJSONObject("segmentation").getString("item"))
        assertEquals(2, events[1].getJSONObject("segmentation").getInt("count"))
        // Every queued event is stamped with a positive timestamp.
        assertTrue(events.all { it.getLong("timestamp") > 0 })
        assertEquals(listOf("event open", "event buy", "event sdk_event"), recorder.seen)
        // takeEvents removes what it returns, so a second take right after is empty.
        assertTrue(TestSdk.takeEvents().isEmpty())
    }

    @Test
    fun theQueueKeepsWithinTheStorageSizeDroppingTheOldest() {
        // A very small storage limit forces the queue to evict while the 40 padded events are
        // recorded.
        TestSdk.init(TestSdk.config().setSDKLocalStorageMaxFileSize(0.001))
        repeat(40) { CoreProxy.recordEvent("e$it", mapOf("padding" to "x".repeat(20))) }
        val keys = TestSdk.takeEvents().map { it.getString("key") }
        assertEquals("e39", keys.last())
        assertTrue(keys.size in 2..39)
        // The kept keys must be a contiguous tail ending at e39; for example if 10 survive they
        // are e30 through e39, so eviction always drops the oldest first.
        assertEquals((40 - keys.size until 40).map { "e$it" }, keys)
    }

    @Test
    fun loginKeepsTheUserAndLogoutClearsIt() {
        TestSdk.init()
        CoreProxy.recordLogin(UserDetails(JSONObject("""{"userId":"u1","name":"Ann","phone":"+989121234567"}""")))
        assertEquals("u1", CoreProxy.getUserId())
        // The user id is persisted, which is why it is still set after the re-init below.
        assertEquals("u1", SharedPref(TestSdk.app, ModuleLog()).getPreference("intrack.user_id"))
        TestSdk.init()
        assertEquals("u1", CoreProxy.getUserId())
        CoreProxy.updateProfile(UserDetails(JSONObject("""{"userId":"u1","city":"Tehran"}""")))
        CoreProxy.recordLogout()
        // Logout clears the current user, while the logout event itself still carries the user id
        // in its segmentation.
        assertNull(CoreProxy.getUserId())

        val events = TestSdk.takeEvents()
        assertEquals(listOf("login", "profile_update", "logout"), events.map { it.getString("key") })
        val login = events[0].getJSONObject("userDetails")
        assertEquals("Ann", login.getString("name"))
        assertEquals("+989121234567", login.getString("phone"))
        assertEquals("Tehran", events[1].getJSONObject("userDetails").getString("city"))
        assertEquals("u1", events[2].getJSONObject("segmentation").getString("userId"))
    }

    @Test
    fun aPhoneOutsideInternationalFormIsKeptOnlyWithNonStandardValidation() {
        val json = JSONObject("""{"userId":"u2","phone":"09121234567"}""")
        TestSdk.init()
        // By default a phone not in international form is dropped from the serialised details; the
        // non-standard validation flag keeps it as given.
        assertFalse(UserDetails(json).toJSON().has("phone"))
        TestSdk.init(TestSdk.config().setNoneStandardPhoneValidation(true))
        assertEquals("09121234567", UserDetails(json).toJSON().getString("phone"))
    }

    @Test
    fun crashesAreQueuedAndUncaughtOnesBeforeThePreviousHandler() {
        val queuedAtPreviousHandler = mutableListOf<Int>()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, _ ->
            queuedAtPreviousHandler += CoreInternal.sharedInstance().moduleEvents.eventQueue.size()
        }
        try {
            TestSdk.init(TestSdk.config().enableCrashReporting())
            CoreProxy.recordHandledException(Exception("handled"))
            // An unhandled exception recorded directly is queued as fatal but does not invoke the
            // default handler, which therefore fires only once, for the thread below.
            CoreProxy.recordUnhandledException(IllegalStateException("unhandled") as Throwable)
            // The thread's uncaught exception goes to the handler the SDK installed, which queues
            // the crash and then delegates to the handler set above.
            Thread { throw RuntimeException("on a thread") }.apply { start(); join() }

            val crashes = TestSdk.takeEvents(ModuleCrash.CRASH_EVENT_KEY).map { it.getJSONObject("segmentation") }
            assertEquals(listOf("handled", "unhandled", "on a thread"), crashes.map { it.getString("message") })
            assertEquals(listOf(false, true, true), crashes.map { it.getBoolean("fatal") })
            assertTrue(crashes[0].getString("stackTrace").contains("CoreTest"))
            // The single value 3 means the third crash was already queued when the earlier handler
            // was called.
            assertEquals(listOf(3), queuedAtPreviousHandler)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun aSessionRunsFromTheFirstStartedActivityToTheLastStop() {
        TestSdk.init()
        val recorder = recorder()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CoreProxy.onStart(activity)
        // Starts are counted: two starts and one stop leave the session open, so only the start
        // event is queued here.
        CoreProxy.onStart(activity)
        CoreProxy.onStop()
        val started = TestSdk.takeEvents()
        assertEquals(listOf(ModuleSessions.SESSION_START_EVENT_KEY), started.map { it.getString("key") })
        assertEquals("Android", started[0].getJSONObject("segmentation").getString("os"))
        CoreProxy.onStop()
        // The second stop brings the count to zero and ends the session with a duration.
        val ended = TestSdk.takeEvents().single()
        assertEquals(ModuleSessions.SESSION_END_EVENT_KEY, ended.getString("key"))
        assertTrue(ended.getJSONObject("segmentation").has("duration"))
        // created and resumed come from the activity's setup lifecycle; the two started entries
        // match the two onStart calls above.
        assertEquals(listOf("created", "resumed", "started", "started"), recorder.seen.filterNot { it.startsWith("event") })
    }

    @Test
    fun loggingPrintsWhenEnabledAndSendLogQueuesTheText() {
        TestSdk.init(TestSdk.config().setLoggingEnabled(true))
        CoreInternal.sharedInstance().L.d("hello")
        // With logging enabled, debug messages are printed under the module's log tag.
        assertTrue(ShadowLog.getLogsForTag(ModuleLog.TAG).any { it.msg == "hello" })
        CoreInternal.sharedInstance().L.sendLog("delivered")
        // sendLog does not only print: it queues an event whose segmentation holds the text.
        assertEquals("delivered", TestSdk.takeEvents(ModuleLog.LOG_EVENT_KEY).single().getJSONObject("segmentation").getString("text"))
    }
}
