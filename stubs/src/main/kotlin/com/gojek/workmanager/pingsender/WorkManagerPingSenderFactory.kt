// Stand-in for Courier's WorkManager ping sender (not served): Paho's own timer sends the pings.
package com.gojek.workmanager.pingsender

import android.content.Context
import org.eclipse.paho.client.mqttv3.MqttPingSender
import org.eclipse.paho.client.mqttv3.TimerPingSender

class WorkPingSenderConfig

class WorkManagerPingSenderFactory {
    companion object {
        fun createAdaptiveMqttPingSender(context: Context, config: WorkPingSenderConfig): MqttPingSender = TimerPingSender()
        fun createMqttPingSender(context: Context, config: WorkPingSenderConfig): MqttPingSender = TimerPingSender()
    }
}
