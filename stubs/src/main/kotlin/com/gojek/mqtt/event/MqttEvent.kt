// Stand-in for Courier (not served): the events MqttClient reports to its EventHandler.
package com.gojek.mqtt.event

interface EventHandler {
    fun onEvent(mqttEvent: MqttEvent)
}

sealed class MqttEvent {
    data class MqttConnectSuccessEvent(val serverUri: String) : MqttEvent()
    data class MqttConnectFailureEvent(val exception: Throwable) : MqttEvent()
    data class MqttConnectionLostEvent(val exception: Throwable) : MqttEvent()
    data object MqttDisconnectEvent : MqttEvent()
}
