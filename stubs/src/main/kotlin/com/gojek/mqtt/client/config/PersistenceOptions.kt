// Stand-in for Courier (not served): persistence options and experiment configs of the client.
package com.gojek.mqtt.client.config

import com.gojek.mqtt.model.AdaptiveKeepAliveConfig

sealed class PersistenceOptions {
    /** Paho's buffer for messages sent while disconnected: its size and whether the oldest go. */
    class PahoPersistenceOptions(val bufferCapacity: Int, val isDeleteOldestMessages: Boolean) : PersistenceOptions()
}

/**
 * Times in seconds: connectTimeout and keepAlive go to Paho, timeout bounds each wait for it; the
 * rest is kept as given.
 */
class ExperimentConfigs(
    val adaptiveKeepAliveConfig: AdaptiveKeepAliveConfig,
    val connectTimeout: Int,
    val timeout: Int,
    val keepAlive: Int,
    val n: Int,
)
