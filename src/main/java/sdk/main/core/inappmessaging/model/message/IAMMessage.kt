package sdk.main.core.inappmessaging.model.message

import java.util.Date
import sdk.main.core.ext.getJson
import sdk.main.core.inappmessaging.display.Configuration
import sdk.main.core.inappmessaging.model.MessageType

/**
 * An in-app message as the server sends it (JSON, read with Gson).
 */
data class IAMMessage(
    var id: String? = null,
    var endDate: Date? = null,
    var showCount: Int = 1,
    var whenAndWhereConditions: WhenAndWhereConditions? = null,
    var layout: MessageType? = null,
    var config: Configuration? = null,
    var html: String? = null
) {
    fun decreaseShowCount() {
        showCount--
    }

    // The message's JSON, as the page receives it.
    override fun toString(): String = getJson()
}
