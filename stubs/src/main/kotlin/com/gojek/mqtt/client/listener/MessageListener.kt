// Stand-in for Courier (not served): a listener for the messages on one topic.
package com.gojek.mqtt.client.listener

import com.gojek.mqtt.client.model.MqttMessage

fun interface MessageListener {
    fun onMessageReceived(mqttMessage: MqttMessage)
}
