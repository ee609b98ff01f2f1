/*
 * Holds a message's conditions on screen data and checks them: accepts runs every term against the
 * screen's data map and joins the results by the conjunction, AND when none is set.
 */
package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction

/**
 * Terms on the screen data, joined by termsConjunction.
 */
data class ActivityData(
    var termsConjunction: Conjunction? = null,
    var terms: ArrayList<Terms>? = null
)

fun ActivityData.accepts(screenData: Map<String, Any?>?) =
    when (termsConjunction ?: Conjunction.AND) {
        /**
         * With no terms, AND accepts because all over nothing is true, while OR rejects.
         */
        Conjunction.AND -> terms.orEmpty().all { it.accepts(screenData) }
        Conjunction.OR -> terms.orEmpty().any { it.accepts(screenData) }
    }
