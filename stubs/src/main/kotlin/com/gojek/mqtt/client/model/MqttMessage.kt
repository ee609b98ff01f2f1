// Stand-in for Courier (not served): a received message and the client's connection states.
package com.gojek.mqtt.client.model

import com.gojek.courier.Message

class MqttMessage(val topic: String, val message: Message)

enum class ConnectionState { INITIALISED, CONNECTING, CONNECTED, DISCONNECTED }
