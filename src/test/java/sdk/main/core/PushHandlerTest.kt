/*
 * Exercises push handling through CoreProxy under Robolectric: provider setup and tokens, posting
 * notifications, taps through the trampoline activity, dismissal, timer notifications and
 * custom-channel events. setUp initialises the SDK, turns off the additional redirection checks,
 * sets up push and grants the notification permission. display feeds a data map in as an arriving
 * push, posted reads the notification manager's shadow, and events drains queued events down to
 * one key's segmentation. Taps are replayed by starting PushTrampolineActivity with the intent
 * saved in a PendingIntent.
 */
package sdk.main.core

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcel
import android.util.Base64
import androidx.core.app.NotificationCompat
import ir.beltetra.android.sdk.InTrackPush
import ir.beltetra.android.sdk.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import sdk.main.core.pushmessaging.DismissNotificationReceiver
import sdk.main.core.pushmessaging.TimerNotificationService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushHandlerTest {
    private val app = TestSdk.app
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val posted get() = shadowOf(manager)
    private val icon = android.R.drawable.ic_dialog_info
    /**
     * A progress-bar countdown whose duration is 3000 ms.
     */
    private val timer = """{"type":"PROGRESS_BAR","countDownType":"DURATION","duration":3000}"""

    @Before
    fun setUp() {
        TestSdk.init()
        // Off here so that taps in most tests open the given intent as it is.
        PushHandler.useAdditionalIntentRedirectionChecks = false
        CoreProxy.initPush(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Defaults to id 7 plus a title and a message. The extra pairs come last, so a pair keyed id
     * replaces the 7, as payload("id" to "8") does.
     */
    private fun payload(vararg extra: Pair<String, String>) = hashMapOf("id" to "7", "title" to "Hi", "message" to "Body", *extra)
    /**
     * App is passed as the fallback title (the message with id 9 shows it used when no title is
     * present), and intent is what a tap is expected to open.
     */
    private fun display(data: MutableMap<String, String>, intent: Intent? = null) = CoreProxy.displayMessage(app, data, "App", icon, intent)
    /**
     * Drains the whole queue and then filters, so events of other keys are lost to later calls.
     */
    private fun events(key: String) = TestSdk.takeEvents(key).map { it.getJSONObject("segmentation") }
    /**
     * Only create runs, which is where the trampoline is expected to act on the tap.
     */
    private fun click(pending: PendingIntent) = Robolectric.buildActivity(PushTrampolineActivity::class.java, shadowOf(pending).savedIntent).create()

    @Test
    fun setupKeepsTheProviderAndTokensAreQueued() {
        CoreProxy.initNotificationService(app, CoreProxy.MessagingProvider.HMS)
        assertEquals("intrack_push", manager.getNotificationChannel(PushHandler.CHANNEL_ID).id)
        // Setting up a provider creates the channel but records no messaging method, giving -1,
        // until a token arrives.
        assertEquals(-1, CoreProxy.getLastMessagingMethod(app))
        CoreProxy.onTokenRefresh("token-1")
        // A token given without a provider is expected to count for the provider set up above.
        assertEquals(CoreProxy.MessagingProvider.HMS.ordinal, CoreProxy.getLastMessagingMethod(app))
        CoreProxy.onTokenRefresh("token-2", CoreProxy.MessagingProvider.FCM)
        // An explicit provider replaces the recorded one.
        assertEquals(CoreProxy.MessagingProvider.FCM.ordinal, CoreProxy.getLastMessagingMethod(app))
        assertEquals(listOf("token-1 HMS", "token-2 FCM"), events("push_token").map { it.getString("pushKey") + " " + it.getString("pushProvider") })
    }

    @Test
    fun displayPostsTheNotificationWithItsActions() {
        // Each button becomes an action, in the same order.
        assertTrue(display(payload("buttons" to """[{"title":"Open","icon":1},{"title":"Later","icon":2}]""")))
        val n = posted.getNotification(7)
        assertEquals("Hi", n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        assertEquals("Body", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        assertEquals(icon, n.smallIcon.resId)
        assertEquals(listOf("Open", "Later"), n.actions.map { it.title.toString() })
        assertEquals(PushTrampolineActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // The body tap goes through the trampoline, and swiping away goes to the dismiss receiver.
        assertEquals(DismissNotificationReceiver::class.java.name, shadowOf(n.deleteIntent).savedIntent.component!!.className)
        assertEquals(listOf("7"), events("push_delivery").map { it.getString("id") })
    }

    @Test
    fun repeatedIdsAndMessagesWithoutTextPostNothing() {
        assertTrue(display(payload()))
        // The same id a second time returns false and posts nothing.
        assertFalse(display(payload()))
        // A link with no title or message posts nothing.
        assertFalse(display(hashMapOf("id" to "8", "link" to "https://example.com")))
        assertTrue(display(hashMapOf("id" to "9", "message" to "Only text")))
        // Two notifications: ids 7 and 9.
        assertEquals(2, posted.size())
        assertEquals("App", posted.getNotification(9).extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
    }

    @Test
    fun trackingIdGetsAnIdBuiltFromTheStoredPreferencesBeforeInit() {
        // Stored before reset, so the preferences hold a user id while the SDK is left
        // uninitialised. display then has to take it from there.
        SharedPref(app, ModuleLog()).setPreference("intrack.user_id", "user-1")
        TestSdk.reset()
        val data = hashMapOf("trackingId" to "t-1", "title" to "Hi")
        // The map has no id, so display is expected to write one into it: Base64 of JSON holding
        // the trackingId, the user id and a product id.
        assertTrue(display(data))
        val id = JSONObject(String(Base64.decode(data["id"], Base64.DEFAULT)))
        assertEquals("t-1 user-1 66051", "${id.getString("id")} ${id.getString("userId")} ${id.getInt("productId")}")
        assertEquals(1, posted.size())
        // The same map now carries its id, so it counts as a repeat.
        assertFalse(display(data))
        Thread.sleep(2)
        // Even after the clock has moved, a fresh map with the same trackingId is refused, so
        // repeats are caught even if the built id differs.
        assertFalse(display(hashMapOf("trackingId" to "t-1", "title" to "Hi")))
    }

    @Test
    fun inAppPushHandsItsMessagesToTheInAppModule() {
        assertTrue(display(hashMapOf("pushType" to "IN_APP", "messages" to """[{"id":"m-1","showCount":1}]""")))
        // An IN_APP push posts no notification and hands its messages to the in-app module, which
        // queues a received event.
        assertEquals(0, posted.size())
        assertEquals(listOf("m-1"), events("IN_APP_RECEIVED").map { it.getString("id") })
    }

    @Test
    fun clickQueuesBroadcastsAndOpensTheIntent() {
        val received = mutableListOf<Intent>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received.add(intent) }
        }
        // Listens not-exported and with the permission name the handler's broadcast is expected to
        // carry.
        app.registerReceiver(receiver, IntentFilter(PushHandler.SECURE_NOTIFICATION_BROADCAST),
            app.packageName + ".PushHandler.BROADCAST_PERMISSION", null, Context.RECEIVER_NOT_EXPORTED)
        display(payload("buttons" to """[{"title":"Open","icon":1}]"""), Intent("ir.test.OPEN"))
        val n = posted.getNotification(7)
        click(n.contentIntent)
        click(n.actions[0].actionIntent)
        ShadowLooper.idleMainLooper()
        // A tap on the body records actionIndex 0, and a tap on the first button records 1.
        assertEquals(listOf(0, 1), events("push_click").map { it.getInt("actionIndex") })
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("ir.test.OPEN", opened.action)
        // The given intent is started with the message parceled inside a bundle extra under
        // EXTRA_MESSAGE.
        assertEquals("7", opened.getBundleExtra(PushHandler.EXTRA_MESSAGE)!!.getParcelable<InTrackPush.Message>(PushHandler.EXTRA_MESSAGE)!!.id)
        // Each tap also broadcasts the intent it opened under EXTRA_INTENT.
        assertEquals(listOf("ir.test.OPEN", "ir.test.OPEN"), received.map { it.getParcelableExtra<Intent>(PushHandler.EXTRA_INTENT)!!.action })
    }

    @Test
    fun redirectionChecksOpenNoIntentThatLeavesTheApp() {
        CoreProxy.initNotificationService(app, CoreProxy.MessagingProvider.FCM)
        display(payload("link" to "https://example.com/offer"))
        click(posted.getNotification(7).contentIntent)
        // After FCM setup, tapping a notification that carries only a web link starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
        val main = ComponentName(app.packageName, "ir.test.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        display(payload("id" to "8"), Intent().setComponent(main))
        click(posted.getNotification(8).contentIntent)
        // An explicit component inside the package, registered with the package manager, is still
        // opened.
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun dismissCancelsStopsTheTimerAndQueues() {
        display(payload())
        // Delivers the notification's delete intent to the receiver, as a swipe-away would.
        DismissNotificationReceiver().onReceive(app, shadowOf(posted.getNotification(7).deleteIntent).savedIntent)
        assertEquals(0, posted.size())
        // Dismissal also sends a stop to the timer service, even for a notification without a
        // timer.
        assertEquals(TimerNotificationService.ACTION_STOP_TIMER, shadowOf(app).nextStartedService.action)
        assertEquals(listOf("7"), events("push_dismiss").map { it.getString("id") })
    }

    @Test
    fun timerServicePostsTheTemplateAndStops() {
        assertTrue(display(payload("type" to "TIMER", "timerTemplate" to timer)))
        // Writing the started intent to a Parcel and reading it back unparcels its extras as a
        // real delivery would. The class loader lets parcelable extras be read.
        val parcel = Parcel.obtain().apply { writeParcelable(shadowOf(app).nextStartedService, 0); setDataPosition(0) }
        val start = parcel.readParcelable(Intent::class.java.classLoader, Intent::class.java)!!.apply { setExtrasClassLoader(app.classLoader) }
        // The template's 3000 is used, in ms, for both the timer duration and the progress
        // duration.
        assertEquals(listOf(3000L, 3000L), listOf(TimerNotificationService.EXTRA_TIMER_DURATION, TimerNotificationService.EXTRA_PROGRESS_DURATION).map { start.getLongExtra(it, 0) })
        // Each call creates a new service instance and runs one start command on it.
        fun run() = Robolectric.buildService(TimerNotificationService::class.java, start).create().startCommand(0, 1).get()
        val ends = run()
        // Notification 7 is posted again, now with the timer progress layout.
        assertEquals(R.layout.layout_timer_progress, posted.getNotification(7).contentView.layoutId)
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        // Once the looper passes the 3000 ms duration, the service is expected to stop itself.
        assertTrue(shadowOf(ends).isStoppedBySelf)
        val stops = run()
        assertFalse(shadowOf(stops).isStoppedBySelf)
        // A running timer stops only on an explicit ACTION_STOP_TIMER for notification 7.
        stops.onStartCommand(Intent(TimerNotificationService.ACTION_STOP_TIMER).putExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, 7), 0, 2)
        assertTrue(shadowOf(stops).isStoppedBySelf)
    }

    @Test
    fun endTimeTimerRunsUntilTheEndTime() {
        val end = System.currentTimeMillis() + 60_000
        display(payload("type" to "TIMER", "timerTemplate" to """{"countDownType":"END_TIME","endTime":"$end"}"""))
        // END_TIME gives the end time minus now. The range leaves room for the milliseconds spent
        // before the service starts, for example 60000 minus a few.
        assertTrue(shadowOf(app).nextStartedService.getLongExtra(TimerNotificationService.EXTRA_TIMER_DURATION, 0) in 59_000..60_000)
    }

    @Test
    fun customChannelClicksAndDeliveriesAreQueued() {
        CoreProxy.recordCustomChannelClick(app, "channel-1")
        CoreProxy.recordCustomChannelDelivery(app, "channel-2")
        // Filtered by prefix because other events may also be queued.
        assertEquals(listOf("custom_channel_click channel-1", "custom_channel_delivery channel-2"),
            TestSdk.takeEvents().filter { it.getString("key").startsWith("custom") }.map { it.getString("key") + " " + it.getJSONObject("segmentation").getString("id") })
    }
}
