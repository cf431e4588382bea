package com.peltalio.autoreply

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** An in-process HTTP server on 127.0.0.1: [answer] maps each request's path to a status and a body. */
class TestServer(var answer: (path: String) -> Pair<Int, ByteArray>) : AutoCloseable {
    val queries = mutableListOf<String?>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            queries += ex.requestURI.rawQuery
            val (code, body) = answer(ex.requestURI.path)
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${http.address.port}"
    override fun close() = http.stop(0)
}

/** A server payload whose subscription ends on [end]. */
fun payload(end: LocalDate = LocalDate.now().plusDays(9), logoUrl: String = "") = JSONObject(
    """{"ok": true, "version": "7", "branding": {"name": "Hill School", "logo_url": "$logoUrl"},
    "subscription": {"status": "active", "working": true, "start_date": "2026-01-01", "end_date": "$end",
        "message": "Term starts Monday"},
    "rules": [{"keyword": "fees", "mode": "CONTAINS", "reply": "Fees are 100", "priority": 2},
        {"keyword": "hello", "mode": "EQUALS", "reply": "Hi there", "priority": 1},
        {"keyword": "how much", "mode": "STARTS_WITH", "reply": "Ask the office", "enabled": false}]}"""
)

/** Runs the main looper until [done] holds, for up to ten seconds, while background threads finish. */
fun waitFor(done: () -> Boolean) {
    for (i in 0..200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
}
