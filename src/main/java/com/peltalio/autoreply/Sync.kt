/*
 * Fetches a JSON payload from the configured endpoint, saves it and caches a branding logo, either
 * on demand or through a periodic WorkManager job. run builds the request from the Store's url and
 * token and returns null on success or an error string, which fail also records. On success
 * downloadLogo keys the cached file on a "logo_src" preference so that an unchanged logo is not
 * fetched again.
 */
package com.peltalio.autoreply

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object Sync {

    /** Pulls the JSON blob from the endpoint. Returns null on success, an error message on failure. */
    fun run(ctx: Context): String? {
        val s = Store(ctx)
        if (!s.configured) return "Not set up"
        return try {
            val sep = if (s.url.contains("?")) "&" else "?"
            val url = "${s.url}${sep}format=json&token=${URLEncoder.encode(s.token, "UTF-8")}"
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 15000; c.readTimeout = 20000
            c.setRequestProperty("X-Device", Build.MANUFACTURER + " " + Build.MODEL)
            c.setRequestProperty("Accept", "application/json")
            val code = c.responseCode
            // Non-2xx bodies come from the error stream so a JSON error can still be parsed; a
            // null stream gives an empty body.
            val body = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            c.disconnect()
            val json = runCatching { JSONObject(body) }.getOrNull()
            when {
                // A 403 or an "unauthorized" error field is checked before the ok flag.
                code == 403 || json?.optString("error") == "unauthorized" ->
                    fail(s, "Wrong URL or token")
                json != null && json.optBoolean("ok") -> {
                    s.savePayload(json)
                    // Cache the branding logo in app storage.
                    downloadLogo(ctx, s.branding.optString("logo_url"))
                    null
                }
                else -> fail(s, "Server error ($code)")
            }
        } catch (e: Exception) {
            // Exceptions such as timeouts or a malformed URL are reported by their class name.
            fail(s, "No connection: ${e.javaClass.simpleName}")
        }
    }

    private fun fail(s: Store, msg: String): String { s.lastError = msg; return msg }

    fun logoFile(ctx: Context) = File(ctx.filesDir, "logo.img")

    /** Best-effort: fetches the branding logo when its URL changed or the file is missing.
     *  Blank or SVG URLs remove the cached logo. Download failures are ignored. */
    private fun downloadLogo(ctx: Context, logoUrl: String) {
        val prefs = ctx.getSharedPreferences("autoreply", Context.MODE_PRIVATE)
        val file = logoFile(ctx)
        if (logoUrl.isBlank() || logoUrl.endsWith(".svg")) {
            file.delete(); prefs.edit().putString("logo_src", "").apply(); return
        }
        // Skips the download only when this URL was stored and the file still exists.
        if (prefs.getString("logo_src", "") == logoUrl && file.exists()) return // unchanged
        runCatching {
            val c = URL(logoUrl).openConnection() as HttpURLConnection
            c.connectTimeout = 15000; c.readTimeout = 20000
            // logo_src changes only after a 200 copy completes, so a failed fetch is retried on
            // the next sync.
            if (c.responseCode == 200) { c.inputStream.use { inp -> file.outputStream().use { out -> inp.copyTo(out) } }; prefs.edit().putString("logo_src", logoUrl).apply() }
            c.disconnect()
        }
    }

    fun schedule(ctx: Context) {
        val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already enqueued "sync" job as it is.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.KEEP, req)
    }

}
