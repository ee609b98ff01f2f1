package sdk.main.core

/**
 * The broker MqttController connects to (a Paho server URI) and the password its Authenticator
 * sends. By default it is the broker on this machine; the app sets its own with
 * MqttController.updateMqttConfig.
 */
data class MqttConfig(
    val serverUri: String = "tcp://localhost:1883",
    val password: String = "",
)
