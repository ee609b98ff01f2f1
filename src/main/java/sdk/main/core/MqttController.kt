package sdk.main.core

import B5.c_2
import B9.H_2
import B9.N_2
import android.app.Application
import android.content.Context
import androidx.lifecycle.d_2
import b9.x_2
import c9.t_2
import io.reactivex.disposables.CompositeDisposable
import sdk.main.core.ext.HistoryStateFlow
import sdk.main.core.ext.withHistory
import y9.J_2
import y9.K_2
import y9.R0_2
import y9.Z_2

/**
 * Singleton that also acts as the coroutine scope in which the flow collectors started by invoke
 * run.
 */
object MqttController : d_2, J_2 by K_2.a(Z_2.c().L0(R0_2.b(null))) {
    internal val mqttConfig = HistoryStateFlow(MqttConfig())
    private lateinit var app: Application
    private val isForeground = N_2.a(false)
    private val userId = N_2.a<String?>(null)
    private val deviceId = N_2.a<String?>(value = null)
    private fun generateMqttDeviceId(): String? {
        return generateMqttDeviceId(deviceId.value)
    }
    /**
     * Builds "ANDROID_<appId>_<deviceId>". It returns null if either part is missing, although the
     * log line prints the id even then.
     */
    private fun generateMqttDeviceId(deviceId: String?): String? {
        val toAppId = CoreInternal.sharedInstance()?.config?.appKey?.getToAppId()
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: DEVICE ID: ANDROID_${toAppId}_$deviceId")

        return if (toAppId == null || deviceId == null)
            null
        else
            "ANDROID_${toAppId}_$deviceId"
    }
    /**
     * Topic for in-app messages, rebuilt whenever userId or deviceId changes.
     */
    private val topic = B9.h_2.B(
        B9.h_2.k(
            B9.h_2.u(userId, deviceId) { userId, deviceId ->
                generateTopic(userId, deviceId)
            }, 100L
        ), this, H_2.a.c(), null
    ).withHistory(this)

    private fun generateTopic(): String? {
        return generateTopic(userId.value, deviceId.value)
    }

    private fun generateTopic(userId: String?, deviceId: String?): String? {
        // A user id takes precedence over the device id. For example, userId "42" gives "U42";
        // with only deviceId "d1" it gives "Ad1".
        val aOrU = if (userId != null) "U${userId}" else if (deviceId != null) "A$deviceId" else null
        val toAppId = CoreInternal.sharedInstance()?.config?.appKey?.getToAppId()
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: TOPIC: IN_APP/${toAppId}/${aOrU}")
        return if (toAppId == null || aOrU == null)
            null
        else
            "IN_APP/${toAppId}/${aOrU}"
    }

    private val shouldConnectAndConfig = B9.h_2.u(mqttConfig, isForeground) { mqttConfig, isForeground ->
        x_2.a(mqttConfig, isForeground)
    }

    private lateinit var mqttClient: m5.e_2
    private lateinit var courierService: MqttCourierService
    private val mqttConnectionState = N_2.a(v5.a_2.INITIALISED)
    private val eventHandler = object : B5.b_2 {
        override fun onEvent(mqttEvent: c_2) {
            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: Received event: $mqttEvent")
            // The state is re-read from the client on every event, so a change in state re-runs
            // the subscription logic through initIAM.
            mqttConnectionState.value = mqttClient.h()
            if (mqttEvent is c_2.g_2) {
                mqttEvent.c().printStackTrace()
            }
        }
    }
    private fun initialiseCourier() {
        val reconnectConfig =
            o5.a_2.a
        mqttClient = s5.d_2.a.a(
            app, o5.b_2(
                reconnectConfig = reconnectConfig,
                authenticationHandler = object : l5.a_2 {
                    // The password is read at each authentication, so updateMqttConfig takes
                    // effect on the next connect or reconnect.
                    override fun authenticate(connectOptions: H5.c_2, reconnect: Boolean): H5.c_2 =
                        connectOptions.p().s(mqttConfig.value.password).a()
                }, eventHandler = eventHandler,
                services = t_2.k(),
                inflight = n5.c_2.a_2(100, false),
                retry = n5.a_2(
                    pingRespTimeout = H5.a_2(
                        consecutiveNumber =  1,
                        connectionTimeout =  9,
                        messageResponseTimeout =  2,
                        threadIntervalResponseTimeout =  10,
                        interval = c6.g_2.a.a(
                            app,
                            c6.f_2()
                        )
                    ),
                    connectTimeout = 30,
                    timeout = 45,
                    keepAlive = 60,
                    n = 10
                ),
                publishAuthenticator = c6.g_2.a.b(
                    app,
                    c6.f_2()
                )
            )
        )
        courierService = T4.a_2(
            T4.a_2.a_3(
                mqttClient,
                t_2.e(
                    c5.c_2()
                ),
                t_2.e(
                    b5.b_2()
                ),
                reconnectConfig
            )
        ).a(MqttCourierService::class.java)
    }

    /**
     * This acts only while CONNECTED. Clearing first keeps at most one live topic subscription. A
     * null topic leaves the earlier subscription in place.
     */
    internal fun topicAndConnectionStateChanged(subscribe: Boolean) {
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: topicAndConnectionStateChanged....")
        if (mqttConnectionState.value == v5.a_2.CONNECTED) {
            try {
                topic.value?.also { topic ->
                    compositeDisposable.clear()

                    compositeDisposable.add(courierService.subscribe(topic).subscribe { message ->
                        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: received: $message")
                        CoreInternal.sharedInstance().moduleIAM.updateMessages(t_2.e(message))
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private var inited = false
    /**
     * The flag is set before the work runs, so later calls return even if this first call threw.
     */
    fun init(context: Context) {
        if (inited) {
            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: initialized before!")
            return
        }
        inited = true
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: init connection ")
        // This throws ClassCastException if the application context is not an Application.
        app = context.applicationContext as Application
        // The ids must be set before the client is built, because the client id is read from
        // deviceId.
        updateUserId(CoreInternal.sharedInstance()?.userId)
        updateDeviceId(CoreInternal.sharedInstance()?.deviceID)
        initialiseCourier()
        mqttClient.j(
            mqttConnectOptions(
                clientId = generateMqttDeviceId() ?: "clientId"
            )
        )
        val appId = CoreInternal.sharedInstance()?.config?.appKey?.getToAppId()

        // Dynamic config comes from "APP_CONFIG/<appId>", separate from the per-user in-app topic.
        val topic = if (appId != null) {
            "APP_CONFIG/${appId}"
        } else {
            null
        }
        if (topic != null) {

            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: connect to config topic: $topic")
            mqttClient.o(
                x_2.a(topic, T4.d_2.TWO)
            )
            mqttClient.g(
                topic, object : u5.a_2 {
                    override fun onMessageReceived(mqttMessage: v5.b_2) {
                        // Any failure, including an unexpected payload type, is logged and the
                        // message is dropped.
                        try {
                            val data = (mqttMessage.a() as T4.b_2.a_2).a()
                            val jsonConfig = org.json.JSONObject(data.toString(w9.d_2.b))
                            CoreInternal.sharedInstance().L.d("[MQTT_CONTROLLER] dynamic config received $jsonConfig")
                            CoreInternal.sharedInstance().moduleDynamicConfig.updateDynamicConfigValues(
                                jsonConfig,
                                false
                            )
                        } catch (e: Exception) {
                            CoreInternal.sharedInstance().L.d("[MQTT_CONTROLLER] dynamic config failed to parse ... ")
                        }
                    }

                }
            )
        }
    }


    private val compositeDisposable = CompositeDisposable()
    fun initIAM() {
        // Both triggers are needed: whichever of topic or connection becomes ready last performs
        // the subscribe.
        invoke(topic) {
            topicAndConnectionStateChanged(true)
        }
        invoke(mqttConnectionState) {
            topicAndConnectionStateChanged(false)
        }
    }

    fun updateMqttConfig(mqttConfig: MqttConfig) {
        this.mqttConfig.value = mqttConfig
    }

    fun updateUserId(userId: String?) {
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: updatedUserId: $userId")
        this.userId.value = userId
    }

    fun updateDeviceId(deviceId: String?) {
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: updatedDeviceId: $deviceId")
        this.deviceId.value = deviceId
    }

    private operator fun <T> invoke(
        stateFlow: B9.f_2<T>,
        action: suspend (value: T) -> Unit,
    ) {
        y9.g_2.d(this) { B9.h_2.g(stateFlow, action) }
    }

    /**
     * The foreground flag feeds shouldConnectAndConfig.
     */
    fun onActivityResume() {
        isForeground.value = true
    }

    fun onActivityPaused() {
        isForeground.value = false
    }
}
