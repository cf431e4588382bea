/*
 * Holds one keyword rule and tests a message against it case-insensitively, after trimming both
 * sides.
 */
package com.peltalio.autoreply

data class Rule(
    val keyword: String,
    val mode: String,   // EQUALS | STARTS_WITH | CONTAINS
    val reply: String,
    val enabled: Boolean,
    val priority: Int,
) {
    fun matches(message: String): Boolean {
        val t = message.trim().lowercase()
        val k = keyword.trim().lowercase()
        if (k.isEmpty()) return false
        // Unknown modes fall back to a substring test, e.g. "hi" matches "oh hi".
        return when (mode) {
            "EQUALS" -> t == k
            "STARTS_WITH" -> t.startsWith(k)
            else -> k in t
        }
    }
}
