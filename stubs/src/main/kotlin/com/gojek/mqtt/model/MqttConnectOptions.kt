// Stand-in for Courier (not served): connect options and the adaptive keep-alive config.
package com.gojek.mqtt.model

import org.eclipse.paho.client.mqttv3.MqttPingSender

/** Where and as whom to connect: serverUri as Paho takes it, e.g. tcp://host:port. */
data class MqttConnectOptions(
    val serverUri: String,
    val clientId: String,
    val username: String,
    val password: String = "",
) {
    fun newBuilder() = Builder(this)

    class Builder(private var options: MqttConnectOptions) {
        fun password(password: String) = apply { options = options.copy(password = password) }
        fun build() = options
    }
}

/** Kept as given: the stand-in pings at the fixed keep-alive and adapts nothing. */
class AdaptiveKeepAliveConfig(
    val consecutiveNumber: Int,
    val connectionTimeout: Int,
    val messageResponseTimeout: Int,
    val threadIntervalResponseTimeout: Int,
    val pingSender: MqttPingSender,
)
