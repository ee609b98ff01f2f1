// Stand-in for Courier (com.gojek.courier), which is not served: an MQTT client that hands the wire
// to Eclipse Paho.
package com.gojek.mqtt.client

import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.ConnectionState
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttTopic
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttConnectOptions as PahoOptions
import org.eclipse.paho.client.mqttv3.MqttMessage as PahoMessage

/**
 * Every call is queued on one thread, where messages are handed to listeners too, so a listener may
 * call the client. Subscribed topics stay subscribed across connections; a failed or lost
 * connection is tried again as the ReconnectConfig says, until disconnect or another connect.
 */
class MqttClient internal constructor(private val configuration: MqttV3Configuration) {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "MqttClient").apply { isDaemon = true } }
    private val timeoutMs = configuration.experimentConfigs.timeout * 1000L
    private val subscriptions = LinkedHashMap<String, QoS>()
    private val listeners = HashMap<String, MutableList<MessageListener>>()
    private var paho: MqttAsyncClient? = null
    private var requested: MqttConnectOptions? = null
    private var authenticated: MqttConnectOptions? = null
    @Volatile
    private var state = ConnectionState.INITIALISED

    fun getCurrentState() = state

    /** Connects with these options (as the Authenticator completes them) unless connected with them. */
    fun connect(connectOptions: MqttConnectOptions) = executor.execute { open(connectOptions, false) }

    fun disconnect() = executor.execute {
        requested = null
        close()
        if (state == ConnectionState.CONNECTED) setState(ConnectionState.DISCONNECTED, MqttEvent.MqttDisconnectEvent)
    }

    fun subscribe(vararg topics: Pair<String, QoS>) = executor.execute {
        subscriptions.putAll(topics)
        if (state == ConnectionState.CONNECTED) runCatching { pahoSubscribe(topics.toMap()) }
    }

    fun addMessageListener(topic: String, listener: MessageListener) = executor.execute {
        listeners.getOrPut(topic) { mutableListOf() } += listener
    }

    /** Removing the last listener of a topic unsubscribes it. */
    internal fun removeMessageListener(topic: String, listener: MessageListener) = executor.execute {
        if (listeners[topic]?.apply { remove(listener) }.isNullOrEmpty()) {
            listeners.remove(topic)
            subscriptions.remove(topic)
            if (state == ConnectionState.CONNECTED) runCatching { paho!!.unsubscribe(topic).waitForCompletion(timeoutMs) }
        }
    }

    private fun open(connectOptions: MqttConnectOptions, reconnect: Boolean) {
        val options = configuration.authenticationHandler.authenticate(connectOptions, reconnect)
        if (options == authenticated && state == ConnectionState.CONNECTED) return
        close()
        requested = connectOptions
        authenticated = options
        state = ConnectionState.CONNECTING
        try {
            val client = MqttAsyncClient(options.serverUri, options.clientId, MemoryPersistence(), configuration.pingSender)
            paho = client
            client.setCallback(callback(client))
            (configuration.persistenceOptions as? PersistenceOptions.PahoPersistenceOptions)?.let {
                client.setBufferOpts(DisconnectedBufferOptions().apply {
                    isBufferEnabled = true
                    bufferSize = it.bufferCapacity
                    isDeleteOldestMessages = it.isDeleteOldestMessages
                })
            }
            client.connect(PahoOptions().apply {
                userName = options.username
                password = options.password.toCharArray()
                connectionTimeout = configuration.experimentConfigs.connectTimeout
                keepAliveInterval = configuration.experimentConfigs.keepAlive
            }).waitForCompletion(timeoutMs)
            if (subscriptions.isNotEmpty()) pahoSubscribe(subscriptions)
            setState(ConnectionState.CONNECTED, MqttEvent.MqttConnectSuccessEvent(options.serverUri))
        } catch (e: Exception) {
            close()
            setState(ConnectionState.DISCONNECTED, MqttEvent.MqttConnectFailureEvent(e))
            retry(connectOptions)
        }
    }

    private fun retry(connectOptions: MqttConnectOptions) {
        val reconnectConfig = configuration.reconnectConfig
        if (reconnectConfig.automaticReconnect) executor.schedule({
            if (requested === connectOptions && state != ConnectionState.CONNECTED) open(connectOptions, true)
        }, reconnectConfig.delaySeconds, TimeUnit.SECONDS)
    }

    private fun close() {
        val client = paho ?: return
        paho = null
        runCatching { if (client.isConnected) client.disconnect().waitForCompletion(timeoutMs) }
        runCatching { client.close() }
    }

    private fun pahoSubscribe(topics: Map<String, QoS>) {
        paho!!.subscribe(topics.keys.toTypedArray(), topics.values.map { it.value }.toIntArray()).waitForCompletion(timeoutMs)
    }

    private fun setState(state: ConnectionState, event: MqttEvent) {
        this.state = state
        configuration.eventHandler.onEvent(event)
    }

    private fun callback(client: MqttAsyncClient) = object : MqttCallback {
        override fun connectionLost(cause: Throwable) = executor.execute {
            if (paho !== client) return@execute
            close()
            setState(ConnectionState.DISCONNECTED, MqttEvent.MqttConnectionLostEvent(cause))
            requested?.let(::retry)
        }

        override fun messageArrived(topic: String, message: PahoMessage) = executor.execute {
            listeners.filterKeys { MqttTopic.isMatched(it, topic) }.values.flatten()
                .forEach { it.onMessageReceived(MqttMessage(topic, Message.Bytes(message.payload))) }
        }

        // Empty because this stub gives no way to publish, so no delivery ever has to be tracked;
        // Courier's own client can also send messages, for example through the @Send methods of
        // its services.
        override fun deliveryComplete(token: IMqttDeliveryToken) {}
    }
}
