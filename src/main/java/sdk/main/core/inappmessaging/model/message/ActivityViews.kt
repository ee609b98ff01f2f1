package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Operator
import sdk.main.core.inappmessaging.model.message.enumeration.accepts

/**
 * A condition on how often the message's screens were viewed. Without a value there is no
 * condition.
 */
data class ActivityViews(
    var operator: Operator? = null,
    var value: String? = null
)

fun ActivityViews?.accepts(viewCount: Int) =
    this?.value == null || operator.accepts(value, viewCount)
