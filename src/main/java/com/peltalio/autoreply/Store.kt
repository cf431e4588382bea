/*
 * Wraps one private SharedPreferences file. Plain settings are read and written straight through,
 * while sync results are kept as a single JSON payload string that is parsed again on every read.
 * Subscription status, branding and rules are all views computed from that payload, so each access
 * to rules or findRule parses and sorts anew. Every write goes through apply(), so it persists
 * asynchronously.
 */
package com.peltalio.autoreply

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/** Thin prefs-backed store. Rules arrive as one JSON payload blob. */
class Store(ctx: Context) {
    private val p: SharedPreferences = ctx.applicationContext
        .getSharedPreferences("autoreply", Context.MODE_PRIVATE)

    var url: String
        get() = p.getString("url", "") ?: ""
        set(v) = p.edit().putString("url", v.trim()).apply()

    var token: String
        get() = p.getString("token", "") ?: ""
        set(v) = p.edit().putString("token", v.trim()).apply()

    var enabled: Boolean
        get() = p.getBoolean("enabled", true)
        set(v) = p.edit().putBoolean("enabled", v).apply()

    // reply inside group chats too (default off)
    var replyInGroups: Boolean
        get() = p.getBoolean("groups", false)
        set(v) = p.edit().putBoolean("groups", v).apply()

    /**
     * Both url and token must be non-blank after the setters' trim for the app to count as set up.
     */
    val configured: Boolean get() = url.isNotBlank() && token.isNotBlank()

    /**
     * Stored JSON that cannot be parsed yields null, which makes every payload view fall back to
     * its default.
     */
    val payload: JSONObject?
        get() = p.getString("payload", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    val version: String get() = p.getString("version", "") ?: ""
    val lastSyncAt: Long get() = p.getLong("last_sync", 0L)
    var lastError: String
        get() = p.getString("last_error", "") ?: ""
        set(v) = p.edit().putString("last_error", v).apply()
    var repliesSent: Int
        get() = p.getInt("replies", 0)
        set(v) = p.edit().putInt("replies", v).apply()

    /**
     * Stores the payload, its version and the sync time in one edit, and clears any previous
     * error.
     */
    fun savePayload(json: JSONObject) {
        p.edit()
            .putString("payload", json.toString())
            .putString("version", json.optString("version"))
            .putLong("last_sync", System.currentTimeMillis())
            .putString("last_error", "")
            .apply()
    }

    fun clearAll() {
        p.edit().clear().apply()
    }

    // --- payload views ---
    // branding/subscription are read straight from the payload JSON.
    val branding: JSONObject get() = payload?.optJSONObject("branding") ?: JSONObject()
    private val sub: JSONObject get() = payload?.optJSONObject("subscription") ?: JSONObject()

    val status: String get() = sub.optString("status", "unknown")
    /**
     * A missing end_date gives an empty string, which fails to parse and yields null.
     */
    val endDate: LocalDate? get() = runCatching { LocalDate.parse(sub.optString("end_date")) }.getOrNull()
    val startDate: LocalDate? get() = runCatching { LocalDate.parse(sub.optString("start_date")) }.getOrNull()
    val serverMessage: String get() = sub.optString("message", "")

    /** Days left until the end date (inclusive); 0 without a usable end date. */
    val daysLeft: Int
        get() {
            val end = endDate ?: return 0
            // Adds one so the end date itself counts: ending today gives 1, and ending yesterday
            // gives 0 after clamping.
            return maxOf((ChronoUnit.DAYS.between(LocalDate.now(), end) + 1).toInt(), 0)
        }

    /** Server status says working AND the end date is still in the future. */
    val working: Boolean get() = sub.optBoolean("working", false) && daysLeft > 0

    val rules: List<Rule>
        get() {
            val arr = payload?.optJSONArray("rules") ?: return emptyList()
            // getJSONObject throws if a rules entry is not an object; sortedBy is stable, so equal
            // priorities keep payload order.
            return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                Rule(
                    it.optString("keyword"),
                    it.optString("mode", "CONTAINS"),
                    it.optString("reply"),
                    it.optBoolean("enabled", true),
                    it.optInt("priority", 0),
                )
            }.sortedBy { it.priority }
        }

    /**
     * The lowest priority number is checked first, and disabled rules are skipped.
     */
    fun findRule(message: String): Rule? = rules.firstOrNull { it.enabled && it.matches(message) }
}
