/*
 * Keeps one MQTT connection for the app and routes two kinds of incoming messages: JSON config on
 * an app-wide topic goes to the dynamic config module, and messages on a per-user or per-device
 * topic go to in-app messaging. init must run first, because it records the ids, builds the client
 * and the Courier service, connects, and starts a collector that connects or disconnects when the
 * config or foreground flag changes. initIAM then collects the derived topic and the connection
 * state, which the event handler refreshes, and each change re-subscribes the Courier stream.
 * Callers only set the ids, config and foreground state flows, and the collectors react to them.
 */
package sdk.main.core

import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import com.gojek.courier.Courier
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.courier.messageadapter.gson.GsonMessageAdapterFactory
import com.gojek.courier.streamadapter.rxjava2.RxJava2StreamAdapterFactory
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.ExperimentConfigs
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.config.v3.ReconnectConfig
import com.gojek.mqtt.client.factory.MqttClientFactory
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.ConnectionState
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.AdaptiveKeepAliveConfig
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.workmanager.pingsender.WorkManagerPingSenderFactory
import com.gojek.workmanager.pingsender.WorkPingSenderConfig
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import sdk.main.core.ext.HistoryStateFlow
import sdk.main.core.ext.withHistory
import android.util.Base64

/**
 * The scope runs on the IO dispatcher with a SupervisorJob, so one failing collector does not
 * cancel the others launched here.
 */
object MqttController : DefaultLifecycleObserver, CoroutineScope by CoroutineScope(Dispatchers.IO + SupervisorJob()) {
    /**
     * Both the connect options and the Authenticator read this config, so a new value changes the
     * broker and the password on the next connect.
     */
    internal val mqttConfig = HistoryStateFlow(MqttConfig())
    private lateinit var app: Application
    private val isForeground = MutableStateFlow(false)
    private val userId = MutableStateFlow<String?>(null)
    private val deviceId = MutableStateFlow<String?>(value = null)
    /**
     * Builds the client id from the current device id.
     */
    private fun generateMqttDeviceId(): String? {
        return generateMqttDeviceId(deviceId.value)
    }
    private fun generateMqttDeviceId(deviceId: String?): String? {
        val appId = CoreInternal.sharedInstance()?.config?.appKey?.toAppId()
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: DEVICE ID: ANDROID_${appId}_$deviceId")

        // Returns null when either the app id or the device id is missing, so callers must supply
        // a fallback.
        return if (appId == null || deviceId == null)
            null
        else
            "ANDROID_${appId}_$deviceId"
    }
    /**
     * The topic is recomputed whenever either id changes. The 100 ms debounce merges back-to-back
     * updateUserId and updateDeviceId calls into one topic. The eager stateIn starts from null
     * until the first debounced value arrives.
     */
    private val topic = combine(userId, deviceId) { userId, deviceId ->
        generateTopic(userId, deviceId)
    }.debounce(100L).stateIn(this, SharingStarted.Eagerly, null).withHistory(this)

    private fun generateTopic(): String? {
        return generateTopic(userId.value, deviceId.value)
    }

    private fun generateTopic(userId: String?, deviceId: String?): String? {
        // A user id wins over a device id. For example, user "42" gives "U42", and with no user
        // but device "d1" it gives "Ad1".
        val aOrU = if (userId != null) "U${userId}" else if (deviceId != null) "A$deviceId" else null
        val appId = CoreInternal.sharedInstance()?.config?.appKey?.toAppId()
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: TOPIC: IN_APP/${appId}/${aOrU}")
        return if (appId == null || aOrU == null)
            null
        else
            "IN_APP/${appId}/${aOrU}"
    }

    /**
     * Pairs the config with the foreground flag, so a change to either one emits a new pair.
     */
    private val shouldConnectAndConfig = combine(mqttConfig, isForeground) { mqttConfig, isForeground ->
        mqttConfig to isForeground
    }

    private lateinit var mqttClient: MqttClient
    private lateinit var courierService: MqttCourierService
    /**
     * Starts as INITIALISED, and the event handler overwrites it with the client's state on every
     * event.
     */
    private val mqttConnectionState = MutableStateFlow(ConnectionState.INITIALISED)
    private val eventHandler = object : EventHandler {
        override fun onEvent(mqttEvent: MqttEvent) {
            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: Received event: $mqttEvent")
            // Reading the client's state here, rather than mapping the event, keeps the flow equal
            // to what the client reports; the collector in initIAM reacts to it.
            mqttConnectionState.value = mqttClient.getCurrentState()
            if (mqttEvent is MqttEvent.MqttConnectFailureEvent) {
                mqttEvent.exception.printStackTrace()
            }
        }
    }
    private fun initialiseCourier() {
        val reconnectConfig =
            ReconnectConfig.DEFAULT
        mqttClient = MqttClientFactory.create(
            app, MqttV3Configuration(
                reconnectConfig = reconnectConfig,
                authenticationHandler = object : Authenticator {
                    // Runs on every connect and reconnect, so the password always comes from the
                    // latest config.
                    override fun authenticate(connectOptions: MqttConnectOptions, reconnect: Boolean): MqttConnectOptions =
                        connectOptions.newBuilder().password(mqttConfig.value.password).build()
                }, eventHandler = eventHandler,
                services = emptyList(),
                persistenceOptions = PersistenceOptions.PahoPersistenceOptions(100, false),
                experimentConfigs = ExperimentConfigs(
                    adaptiveKeepAliveConfig = AdaptiveKeepAliveConfig(
                        consecutiveNumber =  1,
                        connectionTimeout =  9,
                        messageResponseTimeout =  2,
                        threadIntervalResponseTimeout =  10,
                        pingSender = WorkManagerPingSenderFactory.createAdaptiveMqttPingSender(
                            app,
                            WorkPingSenderConfig()
                        )
                    ),
                    connectTimeout = 30,
                    timeout = 45,
                    keepAlive = 60,
                    n = 10
                ),
                pingSender = WorkManagerPingSenderFactory.createMqttPingSender(
                    app,
                    WorkPingSenderConfig()
                )
            )
        )
        // Builds a typed service over the same client. Gson converts payloads and RxJava2 exposes
        // the subscription as a stream that the disposable container can dispose.
        courierService = Courier(
            Courier.Configuration(
                mqttClient,
                listOf(
                    GsonMessageAdapterFactory()
                ),
                listOf(
                    RxJava2StreamAdapterFactory()
                ),
                reconnectConfig
            )
        ).create(MqttCourierService::class.java)
    }

    internal fun topicAndConnectionStateChanged(subscribe: Boolean) {
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: topicAndConnectionStateChanged....")
        // Nothing happens unless the client is connected. A later change of connection state calls
        // this again.
        if (mqttConnectionState.value == ConnectionState.CONNECTED) {
            try {
                topic.value?.also { topic ->
                    compositeDisposable.clear()

                    compositeDisposable.add(courierService.subscribe(topic).subscribe { message ->
                        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: received: $message")
                        CoreInternal.sharedInstance().moduleIAM.updateMessages(listOf(message))
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private var inited = false
    fun init(context: Context) {
        // A second call only logs and returns, so the client and the collectors are created once.
        if (inited) {
            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: initialized before!")
            return
        }
        inited = true
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: init connection ")
        // The application context must be an Application instance, or the cast throws.
        app = context.applicationContext as Application
        updateUserId(CoreInternal.sharedInstance()?.userId)
        updateDeviceId(CoreInternal.sharedInstance()?.deviceID)
        initialiseCourier()
        mqttClient.connect(
            mqttConnectOptions(
                clientId = generateMqttDeviceId() ?: "clientId"
            )
        )
        // In the foreground the client connects with the current config, and a new config
        // reconnects it. In the background it disconnects.
        launch {
            // collectLatest cancels any connect or disconnect still running when a newer config or
            // foreground pair arrives.
            shouldConnectAndConfig.collectLatest { (_, isForeground) ->
                if (isForeground) {
                    mqttClient.connect(mqttConnectOptions(clientId = generateMqttDeviceId() ?: "clientId"))
                } else {
                    mqttClient.disconnect()
                }
            }
        }
        val appId = CoreInternal.sharedInstance()?.config?.appKey?.toAppId()

        // The config topic depends only on the app key, so it is subscribed here once, independent
        // of user or device.
        val topic = if (appId != null) {
            "APP_CONFIG/${appId}"
        } else {
            null
        }
        if (topic != null) {

            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: connect to config topic: $topic")
            // QoS TWO asks the broker for exactly-once delivery of config messages.
            mqttClient.subscribe(
                topic to QoS.TWO
            )
            mqttClient.addMessageListener(
                topic, object : MessageListener {
                    override fun onMessageReceived(mqttMessage: MqttMessage) {
                        try {
                            // Anything other than a bytes message, or bytes that are not a JSON
                            // object, throws and falls into the catch below.
                            val data = (mqttMessage.message as Message.Bytes).value
                            val jsonConfig = org.json.JSONObject(data.toString(Charsets.UTF_8))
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
    /**
     * Both collectors call the same method, so a new topic and a transition to CONNECTED each lead
     * to a re-subscription.
     */
    fun initIAM() {
        invoke(topic) {
            topicAndConnectionStateChanged(true)
        }
        invoke(mqttConnectionState) {
            topicAndConnectionStateChanged(false)
        }
    }

    /**
     * When the app is in the foreground, the collector in init reconnects with this config.
     */
    fun updateMqttConfig(mqttConfig: MqttConfig) {
        this.mqttConfig.value = mqttConfig
    }

    /**
     * A null user id makes the in-app topic fall back to the device id.
     */
    fun updateUserId(userId: String?) {
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: updatedUserId: $userId")
        this.userId.value = userId
    }

    /**
     * This changes both the in-app topic and the client id used on the next connect.
     */
    fun updateDeviceId(deviceId: String?) {
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: updatedDeviceId: $deviceId")
        this.deviceId.value = deviceId
    }

    /**
     * Launches a collector in this object's scope; collectLatest cancels an unfinished action when
     * a newer value arrives.
     */
    private operator fun <T> invoke(
        stateFlow: StateFlow<T>,
        action: suspend (value: T) -> Unit,
    ) {
        launch { stateFlow.collectLatest(action) }
    }

    /**
     * Sets the flag that the collector in init watches to connect.
     */
    fun onActivityResume() {
        isForeground.value = true
    }

    /**
     * Clearing the flag makes that collector disconnect the client.
     */
    fun onActivityPaused() {
        isForeground.value = false
    }
}

// Reads the Base64-decoded app key as a big-endian unsigned number.
internal fun String.toAppId(): Long {
    // Invalid Base64 makes decode throw IllegalArgumentException.
    val decoded = Base64.decode(this, Base64.DEFAULT)
    var result = 0L

    for (b in decoded) {
        val unsignedByte = b.toInt() and 0xFF

        // Each byte shifts the result left by eight bits, so bytes 0x01, 0x02 give 1 × 256 + 2 =
        // 258. With more than eight bytes, only the last eight affect the Long.
        result = (result shl 8) + unsignedByte
    }
    return result
}

// Connects to the broker of the current MqttConfig, the client id doubling as user name; the
// Authenticator adds the password.
internal fun mqttConnectOptions(clientId: String) = MqttConnectOptions(
    serverUri = MqttController.mqttConfig.value.serverUri,
    clientId = clientId,
    username = clientId,
)
