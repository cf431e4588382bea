/*
 * Checks Store's rule handling on stored JSON, the Rule match modes, and how the subscription end
 * date maps to daysLeft and working.
 */
package com.peltalio.autoreply

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val store = Store(RuntimeEnvironment.getApplication())

    @Test
    fun rulesRunInPriorityOrderAndDisabledOnesNeverAnswer() {
        store.savePayload(JSONObject("""{"rules": [
            {"keyword": "b", "priority": 3}, {"keyword": "a", "priority": 1, "enabled": false},
            {"keyword": "c", "priority": 3}, {"keyword": "d", "mode": "EQUALS", "reply": "D"}]}"""))
        // d has no priority and still comes first, then priority 1, then the two rules with
        // priority 3, which keep their input order, b before c.
        assertEquals(listOf("d", "a", "b", "c"), store.rules.map { it.keyword })
        // " D " finds d because EQUALS compares the trimmed text without regard to case.
        assertEquals("D", store.findRule(" D ")?.reply)
        // "a" is skipped because it is disabled, and none of the other rules match.
        assertNull(store.findRule("a"))
    }

    @Test
    fun modesMatchTrimmedAndCaseInsensitive() {
        fun rule(keyword: String, mode: String) = Rule(keyword, mode, "", true, 0)
        assertTrue(rule(" Hello ", "EQUALS").matches("hello  "))
        assertFalse(rule("hello", "EQUALS").matches("hello you"))
        assertTrue(rule("HOW", "STARTS_WITH").matches(" how much?"))
        assertFalse(rule("much", "STARTS_WITH").matches("how much?"))
        assertTrue(rule("Fees", "CONTAINS").matches("the fees?"))
        assertTrue(rule("fees", "FUZZY").matches("the FEES?"))
        // A blank keyword matches nothing, so CONTAINS with "  " never fires.
        assertFalse(rule("  ", "CONTAINS").matches("anything"))
    }

    @Test
    fun theSubscriptionWorksThroughItsEndDate() {
        store.savePayload(payload(end = LocalDate.now()))
        // An end date of today still leaves 1 day and a working subscription; yesterday leaves 0
        // and stops it.
        assertEquals(1, store.daysLeft)
        assertTrue(store.working)
        store.savePayload(payload(end = LocalDate.now().minusDays(1)))
        assertEquals(0, store.daysLeft)
        assertFalse(store.working)
    }
}
