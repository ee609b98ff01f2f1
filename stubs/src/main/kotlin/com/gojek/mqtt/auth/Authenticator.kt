// Stand-in for Courier (not served): its authenticator, asked for the options of every connect.
package com.gojek.mqtt.auth

import com.gojek.mqtt.model.MqttConnectOptions

interface Authenticator {
    /** Returns the options to connect with; forceRefresh is true when reconnecting. */
    fun authenticate(connectOptions: MqttConnectOptions, forceRefresh: Boolean): MqttConnectOptions
}
