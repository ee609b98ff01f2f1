package sdk.main.core

import android.app.Application
import com.gojek.mqtt.client.MqttClient
import io.reactivex.disposables.CompositeDisposable
import ir.beltetra.android.sdk.InTrackConfig
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import java.net.URLDecoder

/**
 * Test helper: the SDK's singletons made fresh, as after a restart of the app's process, and the
 * events it queued.
 */
object TestSdk {
    const val APP_KEY = "AQID"

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun reset() {
        stopClockInvalidation()
        val old = CoreInternal.instance
        old.lifecycleCallbacks?.let { old.config_?.application?.unregisterActivityLifecycleCallbacks(it) }
        CoreInternal.instance = CoreInternal()
        resetMqtt()
    }

    /** MqttController is made once a process: its subscriptions and client are let go, its init runs again. */
    private fun resetMqtt() {
        MqttController.onActivityPaused()
        val field = { name: String -> MqttController::class.java.getDeclaredField(name).apply { isAccessible = true } }
        (field("compositeDisposable").get(null) as CompositeDisposable).clear()
        (field("mqttClient").get(null) as MqttClient?)?.disconnect()
        field("inited").setBoolean(null, false)
    }

    fun config(): InTrackConfig = InTrackConfig().setContext(app).setApplication(app).setAppKey(APP_KEY)

    fun init(config: InTrackConfig = config()): CoreInternal {
        reset()
        CoreProxy.init(config)
        return CoreInternal.sharedInstance()
    }

    /** The queued events, taken out of the queue. */
    fun takeEvents(): List<JSONObject> {
        val json = URLDecoder.decode(CoreInternal.sharedInstance().moduleEvents.eventQueue.events(), "UTF-8")
        return JSONArray(json).let { array -> List(array.length()) { array.getJSONObject(it) } }
    }

    fun takeEvents(key: String): List<JSONObject> = takeEvents().filter { it.getString("key") == key }
}
