package sdk.main.core.inappmessaging.model.message

import sdk.main.core.UserDetails

/**
 * A raised event as the custom-event terms of a message see it.
 */
data class EventModel(
    val key: String,
    val data: Map<String, Any?>,
    val userDetails: UserDetails<*>?
)
