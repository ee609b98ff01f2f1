// Stand-in for Courier (not served): makes the MqttClient.
package com.gojek.mqtt.client.factory

import android.content.Context
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.v3.MqttV3Configuration

class MqttClientFactory {
    companion object {
        fun create(context: Context, mqttConfiguration: MqttV3Configuration) = MqttClient(mqttConfiguration)
    }
}
