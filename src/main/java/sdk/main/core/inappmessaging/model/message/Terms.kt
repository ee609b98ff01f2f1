/*
 * Evaluates one condition (term, operator, value, data type, nested predicates) against a property
 * map, an event, or a screen title. Each check hands this Terms and the looked-up value to the
 * operator's accepts, yields false when operator is null, and passes the result through
 * negate.withNegate.
 */
package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction
import sdk.main.core.inappmessaging.model.message.enumeration.Operator
import sdk.main.core.ScreenUnion
import sdk.main.core.ext.withNegate
import sdk.main.core.inappmessaging.model.message.enumeration.accepts

data class Terms(
    var term: String? = null,
    var negate: Boolean = false,

    var operator: Operator? = null,
    var value: String? = null,
    var dataType: String? = null,

    var predicatesConjunction: Conjunction? = null,
    var predicates: ArrayList<Predicates> = arrayListOf()
)

fun Terms.accepts(map: Map<String, Any?>?) = negate.withNegate {
    operator?.accepts(this, map?.get(term)) ?: false
}

fun Terms.accepts(event: EventModel) = negate.withNegate {

    operator?.accepts(this, event.key)?:false

            &&

            when (predicatesConjunction ?: Conjunction.AND) {
                Conjunction.AND -> predicates.all { it.accepts(event) }
                Conjunction.OR -> predicates.any { it.accepts(event) }
            }
}

internal fun Terms.doesScreenCompliesTo(screenUnion: ScreenUnion) = negate.withNegate {
    operator?.accepts(this, screenUnion.screenTitle) ?: false
}
