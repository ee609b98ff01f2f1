/*
 * Unit-tests the matching rules of in-app message conditions: each Operator on its own, data terms
 * with negation and conjunctions, screen-name terms, event keys with predicates, and view counts.
 * Rules are built by Gson from single-quoted JSON, and parse swaps the quotes first.
 */
package sdk.main.core.inappmessaging.model.message

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import sdk.main.core.ScreenUnion
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction
import sdk.main.core.inappmessaging.model.message.enumeration.Operator
import sdk.main.core.inappmessaging.model.message.enumeration.accepts

class MatchingRulesTest {
    /**
     * Reified so the target class comes from the call site. Values must not contain apostrophes.
     */
    private inline fun <reified T> parse(json: String): T = Gson().fromJson(json.replace('\'', '"'), T::class.java)

    @Test
    fun operators() {
        // operator | configured value | actual value | expected
        listOf(
            "EQUAL_TO|5|5|true", "NOT_EQUAL_TO|5|5|false", "IS_NOT_EMPTY|x||false",
            "ONE_OF|a,b|b|true", "ONE_OF|a, b|b|false", "NONE_OF|a,b|c|true",
            "STARTS_WITH|ab|abc|true", "ENDS_WITH|ab|abc|false", "CONTAINS|b|abc|true",
            "MATCHES_REGEX|^a.c$|abc|true", "LESS_THAN|10|9|true", "LESS_THAN|10|x|false",
            "LESS_THAN_OR_EQUAL_TO|5|5|true", "GREATER_THAN|5|5|false", "GREATER_THAN_OR_EQUAL_TO|5|5|true",
            "BETWEEN|1,5|5|true", "BETWEEN|1,5|6|false", "NOT_BETWEEN|1,5|6|true", "NOT_BETWEEN|1,5|3|false"
        ).forEach {
            // split keeps empty fields, so IS_NOT_EMPTY gets an empty actual value and rejects it.
            val (op, value, actual, expected) = it.split("|")
            // LESS_THAN with x is expected to give false rather than fail, and ONE_OF with "a, b"
            // rejects b, so list items are expected to keep their spaces.
            assertEquals(it, expected.toBoolean(), Operator.valueOf(op).accepts(value, actual))
        }
    }

    @Test
    fun dataTermsWithNegateAndConjunctions() {
        val data = mapOf("city" to "Paris", "age" to 30)
        val rule = parse<ActivityData>("{'terms':[{'term':'city','operator':'EQUAL_TO','value':'Paris'}," +
            "{'term':'age','operator':'GREATER_THAN','value':'40'}]}")
        // Terms default to AND: the city matches but 30 is not above 40.
        assertFalse(rule.accepts(data))
        rule.termsConjunction = Conjunction.OR
        assertTrue(rule.accepts(data))
        rule.terms!![0].negate = true
        // Negating the city term makes both terms false even under OR.
        assertFalse(rule.accepts(data))
        // An empty term list accepts nothing, even under OR.
        assertFalse(parse<ActivityData>("{'termsConjunction':'OR','terms':[]}").accepts(data))
    }

    @Test
    fun screenNameTerms() {
        val rule = parse<ActivityNames>("{'termsConjunction':'OR','terms':[{'operator':'STARTS_WITH','value':'Cart'}," +
            "{'operator':'EQUAL_TO','value':'Home','negate':true}]}")
        assertTrue(rule.doesScreenCompliesTo(ScreenUnion("CartStep2")))
        assertTrue(rule.doesScreenCompliesTo(ScreenUnion("Shop")))
        // CartStep2 starts with Cart, Shop passes the negated Home term, and Home fails both
        // terms.
        assertFalse(rule.doesScreenCompliesTo(ScreenUnion("Home")))
    }

    @Test
    fun eventTermsMatchKeyAndPredicates() {
        val rule = parse<CustomEvent>("{'terms':[{'operator':'STARTS_WITH','value':'buy','predicatesConjunction':'OR'," +
            "'predicates':[{'term':'sum','operator':'GREATER_THAN','value':'100'},{'term':'vip','operator':'EQUAL_TO','value':'true'}]}]}")
        fun event(key: String, vararg data: Pair<String, Any?>) = EventModel(key, mapOf(*data), null)
        assertTrue(rule.accepts(event("buy_shoes", "sum" to 150)))
        assertTrue(rule.accepts(event("buy_shoes", "vip" to true)))
        // The key matches, but 50 fails sum and no vip is present.
        assertFalse(rule.accepts(event("buy_shoes", "sum" to 50)))
        assertFalse(rule.accepts(event("sell", "sum" to 150)))
        rule.terms!![0].predicates[0].negate = true
        // Negating sum > 100 lets a sum of 50 through.
        assertTrue(rule.accepts(event("buy_shoes", "sum" to 50)))
    }

    @Test
    fun viewCounts() {
        assertTrue((null as ActivityViews?).accepts(0))
        // A missing view rule and a default one both accept any count, including 0.
        assertTrue(ActivityViews().accepts(0))
        val rule = parse<ActivityViews>("{'operator':'GREATER_THAN_OR_EQUAL_TO','value':'3'}")
        assertFalse(rule.accepts(2))
        assertTrue(rule.accepts(3))
    }
}
