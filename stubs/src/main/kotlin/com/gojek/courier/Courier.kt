// Stand-in for Courier (com.gojek.courier), which is not served: only what the SDK calls, the MQTT
// work handed to Eclipse Paho through MqttClient.
package com.gojek.courier

import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.v3.ReconnectConfig
import com.gojek.mqtt.client.listener.MessageListener
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type

/**
 * Makes services: each method of a service subscribes to the topic its one argument names and
 * returns a stream (first stream adapter) of the messages there, decoded (first message adapter) to
 * the stream's element type. A message that can't be decoded is dropped.
 */
class Courier(private val configuration: Configuration) {
    /** The reconnect config is kept as given: reconnecting is the client's work. */
    class Configuration(
        val client: MqttClient,
        val messageAdapterFactories: List<MessageAdapter.Factory>,
        val streamAdapterFactories: List<StreamAdapter.Factory>,
        val reconnectConfig: ReconnectConfig,
    )

    fun <T> create(service: Class<T>): T = service.cast(
        Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *args.orEmpty())
            val type = method.genericReturnType
            val adapter = configuration.messageAdapterFactories.first()
                .create((type as ParameterizedType).actualTypeArguments[0])
            val topic = args[0] as String
            val client = configuration.client
            configuration.streamAdapterFactories.first().create(type).adapt { onNext ->
                val listener = MessageListener { mqttMessage ->
                    runCatching { adapter.fromMessage(mqttMessage.message) }.getOrNull()?.let(onNext)
                }
                client.subscribe(topic to QoS.ONE)
                client.addMessageListener(topic, listener)
                return@adapt { client.removeMessageListener(topic, listener) }
            }
        }
    )
}

enum class QoS(val value: Int) { ZERO(0), ONE(1), TWO(2) }

sealed class Message {
    class Bytes(val value: ByteArray) : Message()
}

/** Decodes a message into a value of the type its factory was asked for. */
interface MessageAdapter<T> {
    fun fromMessage(message: Message): T

    interface Factory {
        fun create(type: Type): MessageAdapter<*>
    }
}

/** Turns a [Stream] into the type a service method returns. */
interface StreamAdapter<T> {
    fun adapt(stream: Stream<Any>): T

    interface Factory {
        fun create(type: Type): StreamAdapter<*>
    }
}

/** A source of values: [start] delivers each to onNext until the function it returns is called. */
fun interface Stream<T> {
    fun start(onNext: (T) -> Unit): () -> Unit
}
