@file:JvmName("MqttControllerKt")

package sdk.main.core

import android.util.Base64
import com.gojek.mqtt.model.MqttConnectOptions

// Reads the Base64-decoded app key as a big-endian unsigned number.
internal fun String.getToAppId(): Long {
    val decoded = Base64.decode(this, Base64.DEFAULT)
    var result = 0L

    // Example: bytes 0x01 0x02 give 258. With more than 8 bytes, the leading bytes shift out of
    // the Long.
    for (b in decoded) {
        // Masking stops sign extension, so byte -1 adds 255, not -1.
        val unsignedByte = b.toInt() and 0xFF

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
