/*
 * Starts a real mosquitto broker on a free local port for each test, with a password file whose
 * only user is the SDK's client id. The SDK is then pointed at that broker, and the tests watch
 * the broker's log and the module state. setUp has to keep its order: password file and broker
 * first, then a publisher connection that proves the broker is up, then the device id and
 * MqttConfig are set before TestSdk.init so the SDK's client connects with both. Tests publish
 * through publisher and poll with await. tearDown resets the SDK before stopping the broker.
 */
package sdk.main.core

import android.app.Activity
import android.os.Looper
import ir.beltetra.android.sdk.UserDetails
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The MQTT channel from CoreProxy.init with in-app messaging on, against a mosquitto of its own
 * that takes the SDK's client only with the password MqttConfig holds.
 */
@RunWith(RobolectricTestRunner::class)
class MqttControllerTest {
    /**
     * Also used as the user name in the password file, so the broker refuses the SDK's client if
     * this id differs from the one the SDK builds.
     */
    private val clientId = "ANDROID_66051_dev1" // TestSdk's app key is app id 66051; the device id is set
    /**
     * Written by the reader thread while tests read it, hence a copy-on-write list.
     */
    private val brokerLog = CopyOnWriteArrayList<String>()
    private lateinit var broker: Process
    private lateinit var publisher: MqttClient
    private lateinit var activity: ActivityController<Activity>
    private val core get() = CoreInternal.sharedInstance()

    @Before
    fun setUp() {
        val dir = Files.createTempDirectory("mqtt").toFile()
        // Binding to port 0 lets the OS choose a free port, and the socket is closed at once so
        // mosquitto can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        // -c creates the file and -b takes the password from the arguments. waitFor makes sure the
        // file is written before the broker reads its config.
        ProcessBuilder("/usr/bin/mosquitto_passwd", "-c", "-b", "$dir/passwords", clientId, "secret").start().waitFor()
        // Run as root, mosquitto reads its files as the user mosquitto.
        listOf(dir, File(dir, "passwords")).forEach { it.setReadable(true, false); it.setExecutable(true, false) }
        // allow_anonymous lets the publisher in without a user name. A client that does give a
        // user name must still match the password file.
        File(dir, "mosquitto.conf").writeText(
            "listener $port 127.0.0.1\nallow_anonymous true\npersistence false\npassword_file $dir/passwords\n"
        )
        broker = ProcessBuilder("/usr/sbin/mosquitto", "-c", "$dir/mosquitto.conf").redirectErrorStream(true).start()
        // Collects the broker's merged output on a daemon thread. runCatching absorbs the read
        // failure when the process is destroyed.
        thread(isDaemon = true) { runCatching { broker.inputStream.bufferedReader().forEachLine { brokerLog += it } } }
        publisher = MqttClient("tcp://localhost:$port", "publisher", MemoryPersistence())
        // Retries because the broker process starts asynchronously.
        await("broker") { runCatching { publisher.connect() }.isSuccess }

        TestSdk.reset()
        // Fixes the device id before init, which gives the client id and the device topic the
        // tests use.
        TestSdk.app.getSharedPreferences(SharedPref.PREFERENCES, 0).edit().putString(DeviceId.PREFERENCE_KEY, "dev1").commit()
        // Set before init so the SDK's first connection uses this broker and password.
        MqttController.updateMqttConfig(MqttConfig("tcp://localhost:$port", "secret"))
        // Logging is enabled because one test checks ShadowLog for the parse failure.
        TestSdk.init(TestSdk.config().setLoggingEnabled(true).enableInAppMessaging(false, false))
        activity = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun tearDown() {
        // Resets the SDK first so its client lets go before the broker is stopped.
        TestSdk.reset()
        publisher.disconnect()
        publisher.close()
        broker.destroy()
        broker.waitFor()
    }

    @Test
    fun connectsWithItsClientIdAndPassword() {
        await("connection") { brokerLog.any(::connected) }
    }

    @Test
    fun dynamicConfigKeepsJsonAndDropsTheRest() {
        // Both messages are published again on every poll because the subscription may not exist
        // yet. The bad one is expected to be logged and dropped, and the JSON object kept and
        // persisted.
        await("config") {
            publish("APP_CONFIG/66051", "not json")
            publish("APP_CONFIG/66051", """{"theme":"dark"}""")
            core.moduleDynamicConfig.values.has("theme")
        }
        assertEquals("""{"theme":"dark"}""", core.config_.sharedPref.getPreference(ModuleDynamicConfig.VALUES_KEY))
        assertTrue(ShadowLog.getLogs().any { "dynamic config failed to parse" in it.msg })
    }

    @Test
    fun inAppTopicMovesFromDeviceToUserOnLogin() {
        // Before login, in-app messages arrive on the topic ending in the device id.
        awaitMessage("IN_APP/66051/Adev1", "a")
        CoreProxy.recordLogin(UserDetails(JSONObject("""{"userId":"u1"}""")))
        awaitMessage("IN_APP/66051/Uu1", "u")
        publish("IN_APP/66051/Adev1", message("old"))
        // u2 arriving on the user topic shows that later traffic has been handled, so old would
        // have arrived by now if the device topic were still subscribed.
        awaitMessage("IN_APP/66051/Uu1", "u2")
        assertFalse("old" in core.moduleIAM.parsedMessages)
    }

    @Test
    fun pausingTheLastActivityDisconnectsAndResumingReconnects() {
        await("connection") { brokerLog.any(::connected) }
        // Only lines logged after this point count, so the first connection is not taken for the
        // reconnection.
        var seen = brokerLog.size
        activity.pause()
        await("disconnection") { brokerLog.drop(seen).any { it.endsWith("Client $clientId disconnected.") } }
        seen = brokerLog.size
        activity.resume()
        await("reconnection") { brokerLog.drop(seen).any(::connected) }
    }

    /**
     * The client id must appear both as the client and as the user name, which shows it logged in
     * as the password file's user.
     */
    private fun connected(line: String) = "New client connected" in line && " as $clientId " in line && "u'$clientId'" in line

    private fun message(id: String) = """{"id":"$id","showCount":1}"""

    /**
     * QoS 1 and not retained, so only clients subscribed at that moment get the message.
     */
    private fun publish(topic: String, payload: String) = publisher.publish(topic, payload.toByteArray(), 1, false)

    /** Publishes until the message reaches ModuleIAM: the subscription may still be on its way. */
    private fun awaitMessage(topic: String, id: String) =
        await(id) { publish(topic, message(id)); id in core.moduleIAM.parsedMessages }

    /**
     * Checks done every 200 ms and idles the main looper between tries so that SDK work posted
     * there runs. After 15 s it fails and includes the whole broker log.
     */
    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no $what; the broker said:\n" + brokerLog.joinToString("\n") }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
        }
    }
}
