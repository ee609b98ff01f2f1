/*
 * Drives the in-app messaging module under Robolectric and checks which messages it keeps, stores,
 * queues events for and hands to display. Every message uses the UNSUPPORTED layout, so a message
 * handed to display ends in the listener's onError, and the id taken from that text lands in
 * shown. Each test calls start first, then builds messages with msg and feeds them through
 * receive. idle advances the paused main looper so that posted or delayed trigger checks run.
 * stopClock calls stopClockInvalidation after every test.
 */
package sdk.main.core

import android.app.Activity
import android.os.Looper
import ir.beltetra.android.sdk.UserDetails
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks.InAppMessagingDismissType
import sdk.main.core.inappmessaging.model.message.IAMMessage

@RunWith(RobolectricTestRunner::class)
class ModuleIAMTest {
    /**
     * An empty activity. With short names the trigger rules match it as Screen, and with long
     * names by its fully qualified class name.
     */
    class Screen : Activity()

    /** Ids of the messages handed to the display: an UNSUPPORTED layout is reported to the listener. */
    private val shown = mutableListOf<String>()
    /**
     * Looked up on every access because start replaces the CoreInternal instance, so a module kept
     * from before would be the old one.
     */
    private val iam get() = CoreInternal.sharedInstance().moduleIAM

    /**
     * Each call builds the SDK afresh through TestSdk.init. A second start in one test therefore
     * acts as a process restart, and only persisted state carries over.
     */
    private fun start(autoTracking: Boolean = true, shortNames: Boolean = true) {
        TestSdk.init(TestSdk.config().enableInAppMessaging(autoTracking, shortNames).setInAppListener(object : InAppMessageListener {
            override fun onMessageTrigger(message: IAMMessage) {}
            override fun onMessageDismiss(message: IAMMessage) {}
            override fun onMessageClick(message: IAMMessage) {}
            // onError is the only callback that records anything. The text after "ID: " is taken
            // as the message id, and substringAfter returns the whole text when the marker is
            // missing.
            override fun onError(error: InAppMessageListener.ErrorMessageReason, message: String) {
                shown += message.substringAfter("ID: ")
            }
        }))
        // Runs whatever init posted to the main looper before the test goes on.
        idle()
    }

    @After
    fun stopClock() = stopClockInvalidation()

    /**
     * With the default 0 it runs only tasks that are already due. A larger value moves the looper
     * clock forward so delayed triggers fire, as idle(1000) does after a navigation.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * extra is raw text placed before the closing brace, so it must begin with a comma. For
     * example, msg("b", extra = ",'showCount':0") gives
     * {'id':'b','layout':'UNSUPPORTED','showCount':0}.
     */
    private fun msg(id: String, conditions: String? = null, extra: String = "") =
        "{'id':'$id','layout':'UNSUPPORTED'${conditions?.let { ",'whenAndWhereConditions':$it" } ?: ""}$extra}"

    /**
     * Every single quote becomes a double quote, so no value in a message may contain an
     * apostrophe.
     */
    private fun receive(vararg messages: String) =
        iam.updateMessages("[${messages.joinToString(",")}]".replace('\'', '"'))

    private fun held() = iam.parsedMessages.keys.toList()

    /**
     * Messages persisted under the current device id, as opposed to held, which reads the
     * in-memory map.
     */
    private fun stored() = CoreInternal.sharedInstance().config_.sharedPref.getIAMessages(CoreInternal.sharedInstance().deviceID)

    /** Ids of the queued events, by key. */
    private fun queued() = TestSdk.takeEvents().groupBy({ it.getString("key") }, { it.getJSONObject("segmentation").optString("id") })

    private fun login(userId: String) = CoreProxy.recordLogin(UserDetails(JSONObject().put("userId", userId)))

    @Test
    fun receiveKeepsNewMessagesAndQueuesReceivedOnce() {
        start()
        // Only a is expected to survive: zero has a showCount of 0 and old has an end date already
        // past.
        receive(msg("a"), msg("zero", extra = ",'showCount':0"), msg("old", extra = ",'endDate':'2000-01-01T00:00:00Z'"))
        // A repeat of a must not add a second copy or queue a second received event.
        receive(msg("a"))
        // Unparseable input is expected to leave held and stored messages as they were.
        iam.updateMessages("not json")
        assertEquals(listOf("a"), held())
        assertEquals(listOf("a"), stored().keys.toList())
        assertEquals(listOf("a"), queued()[ModuleIAM.RECEIVED_EVENT_KEY])
    }

    @Test
    fun storedMessagesAreWithdrawnRestoredAndKeptPerUser() {
        val screen = "{'activityNames':{'terms':[{'operator':'EQUAL_TO','value':'%s'}]}}"
        start(autoTracking = false)
        // a waits for a screen named Later and b has no conditions.
        receive(msg("a", screen.format("Later")), msg("b"))
        // Receiving b again with showCount 0 is expected to drop it.
        receive(msg("b", extra = ",'showCount':0"))
        start(autoTracking = false)
        Robolectric.buildActivity(Screen::class.java).setup()
        // After the restart, a is restored from storage because its screen never came, while b
        // stays gone.
        assertEquals(listOf("a"), held())
        login("u1")
        // Login switches to the user's own set of messages, which is still empty.
        assertEquals(emptyList<String>(), held())
        CoreProxy.customNavigatedTo("Later")
        idle(1000)
        // a is not shown on Later because it belongs to the logged-out device and not to u1.
        assertEquals(emptyList<String>(), shown)
        // Received while u1 is logged in, so u is kept for u1.
        receive(msg("u", screen.format("Elsewhere")))
        CoreProxy.recordLogout()
        assertEquals(listOf("a"), held())
        idle(1000)
        // Later is still the current screen, so a is handed to display once the looper advances
        // after logout.
        assertEquals(listOf("a"), shown)
        login("u1")
        // Logging back in as u1 brings back u instead of a.
        assertEquals(listOf("u"), held())
    }

    @Test
    fun screenTriggerHandsMatchingMessagesOnce() {
        start()
        Robolectric.buildActivity(Screen::class.java).setup()
        val names = "{'activityNames':{'terms':[{'operator':'EQUAL_TO','value':'%s'}]}}"
        receive(msg("here", names.format("Screen")), msg("elsewhere", names.format("Other")), msg("always"))
        idle(3000)
        // Sorted because display order is not asserted. elsewhere must never be shown.
        assertEquals(listOf("always", "here"), shown.sorted())
    }

    @Test
    fun longClassNamesAreMatchedWhenConfigured() {
        start(shortNames = false)
        Robolectric.buildActivity(Screen::class.java).setup()
        // With shortNames off, the rule has to name the activity by its full class name.
        receive(msg("long", "{'activityNames':{'terms':[{'operator':'EQUAL_TO','value':'${Screen::class.java.name}'}]}}"))
        idle(1000)
        assertEquals(listOf("long"), shown)
    }

    @Test
    fun eventTriggerWaitsForMatchingEvent() {
        start()
        Robolectric.buildActivity(Screen::class.java).setup()
        // Shown only after an event keyed buy whose sum predicate is above 100.
        receive(msg("e", "{'customEvent':{'terms':[{'operator':'EQUAL_TO','value':'buy'," +
            "'predicates':[{'term':'sum','operator':'GREATER_THAN','value':'100'}]}]}}"))
        idle()
        CoreProxy.recordEvent("buy", mapOf<String, Any>("sum" to 50))
        idle(1000)
        // A sum of 50 fails the predicate, so nothing is shown.
        assertEquals(emptyList<String>(), shown)
        CoreProxy.recordEvent("look")
        CoreProxy.recordEvent("buy", mapOf<String, Any>("sum" to 150))
        idle(1000)
        // The unrelated look event does not end the wait, and the second buy with 150 triggers e.
        assertEquals(listOf("e"), shown)
    }

    @Test
    fun screenDataViewsAndTimeRules() {
        start(autoTracking = false)
        Robolectric.buildActivity(Screen::class.java).setup()
        receive(
            msg("data", "{'activityData':{'terms':[{'term':'city','operator':'EQUAL_TO','value':'Paris'}]}}"),
            msg("views", "{'activityViews':{'operator':'GREATER_THAN_OR_EQUAL_TO','value':'2'}}"),
            msg("time", "{'timeSpentOnActivity':1000}")
        )
        // London fails data's rule and this is the first navigation, so nothing is expected yet.
        CoreProxy.customNavigatedTo("Shop", mapOf<String, Any>("city" to "London"))
        idle(1000)
        assertEquals(emptyList<String>(), shown)
        // Updating the current screen's data to Paris is expected to satisfy data, and the second
        // navigation below satisfies views, which matches the order asserted.
        CoreProxy.updateScreenData("Shop", mapOf<String, Any>("city" to "Paris"))
        idle(1000)
        CoreProxy.customNavigatedTo("Cart")
        idle(1000)
        assertEquals(listOf("data", "views"), shown)
        // A real sleep rather than looper time. Time on the screen is expected to be measured by
        // the wall clock, and navigating to Cart again reveals that more than 1000 ms passed
        // there.
        Thread.sleep(1100)
        CoreProxy.customNavigatedTo("Cart")
        idle(1000)
        assertEquals(listOf("data", "views", "time"), shown)
    }

    @Test
    fun outcomesAreCountedStoredAndQueued() {
        start()
        Robolectric.buildActivity(Screen::class.java).setup()
        // Receives one message and lets it reach the display. It then reads, by reflection, the
        // callbacks object held by the module's private inAppMessagingDisplay field, so the test
        // can report outcomes as the display would.
        fun show(id: String, extra: String = ""): InAppMessagingDisplayCallbacks {
            receive(msg(id, extra = extra))
            idle()
            val display = ModuleIAM::class.java.getDeclaredField("inAppMessagingDisplay").apply { isAccessible = true }.get(iam)
            return display.javaClass.getDeclaredField("callbacks").apply { isAccessible = true }.get(display) as InAppMessagingDisplayCallbacks
        }
        // One impression on a message with showCount 2 is expected to keep it held with a stored
        // count of 1.
        show("seen", ",'showCount':2").impressionDetected()
        show("clicked").messageClicked("https://example.com")
        show("closed").messageDismissed(InAppMessagingDismissType.CLICK)
        show("failed").displayErrorEncountered(InAppMessageListener.ErrorMessageReason.HTML_LOAD_FAILED)
        // A click, a dismissal and a display error are each expected to remove their message,
        // leaving only seen.
        assertEquals(listOf("seen"), held())
        assertEquals(1, stored()["seen"]!!.showCount)
        val queued = queued()
        assertEquals(listOf("seen"), queued[ModuleIAM.IMPRESSION_EVENT_KEY])
        assertEquals(listOf("clicked"), queued[ModuleIAM.CLICK_EVENT_KEY])
        assertEquals(listOf("closed"), queued[ModuleIAM.DISMISS_EVENT_KEY])
        assertEquals(listOf("failed"), queued[ModuleIAM.FAILED_EVENT_KEY])
    }
}
