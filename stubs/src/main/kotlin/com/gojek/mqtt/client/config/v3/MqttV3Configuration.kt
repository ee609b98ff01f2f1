// Stand-in for Courier (not served): what MqttClientFactory builds a client from.
package com.gojek.mqtt.client.config.v3

import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.config.ExperimentConfigs
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.event.EventHandler
import org.eclipse.paho.client.mqttv3.MqttPingSender

class MqttV3Configuration(
    val reconnectConfig: ReconnectConfig,
    val authenticationHandler: Authenticator,
    val eventHandler: EventHandler,
    val services: List<Any>,
    val persistenceOptions: PersistenceOptions,
    val experimentConfigs: ExperimentConfigs,
    val pingSender: MqttPingSender,
)

/** Whether a failed or lost connection is tried again, and after how many seconds. */
class ReconnectConfig(val automaticReconnect: Boolean, val delaySeconds: Long) {
    companion object {
        @JvmField
        val DEFAULT = ReconnectConfig(true, 5)
    }
}
