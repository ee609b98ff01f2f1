package sdk.main.core

import io.reactivex.Observable
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * The Courier service of the in-app topic: each message published on it is one IAMMessage in JSON.
 */
interface MqttCourierService {
    fun subscribe(topic: String): Observable<IAMMessage>
}
