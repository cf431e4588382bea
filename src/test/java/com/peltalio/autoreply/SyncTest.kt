/*
 * Runs Sync against a local TestServer. The server answers /logo.png with three fixed bytes, and
 * any other path with a payload whose logo URL points back to itself. The tests cover a successful
 * sync, the error message for each kind of failure, and the background work that ReplyService
 * schedules.
 */
package com.peltalio.autoreply

import android.app.Application
import androidx.startup.InitializationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = Store(app)
    private val logo = byteArrayOf(1, 2, 3)
    /**
     * The lambda reads server.url only when a request arrives, after the server has been created.
     */
    private val server: TestServer = TestServer { path ->
        if (path == "/logo.png") 200 to logo else 200 to payload(logoUrl = "${server.url}/logo.png").toString().toByteArray()
    }

    @After
    fun stop() = server.close()

    @Test
    fun savesThePayloadAndCachesTheLogo() {
        store.url = "${server.url}/feed?id=1"
        // The space and the & in the token test URL encoding: the request must carry "a+b%26c"
        // after the URL's own id=1 and format=json.
        store.token = "a b&c"
        assertNull(Sync.run(app))
        assertEquals("id=1&format=json&token=a+b%26c", server.queries.first())
        assertEquals("7", store.version)
        assertNotEquals(0L, store.lastSyncAt)
        assertArrayEquals(logo, Sync.logoFile(app).readBytes())
    }

    @Test
    fun reportsEachFailure() {
        store.url = server.url
        // A URL without a token is refused before any request is made.
        assertEquals("Not set up", Sync.run(app))
        store.token = "t"
        server.answer = { 403 to "{}".toByteArray() }
        // A 403 and an ok body carrying "unauthorized" both give the same message, and it is also
        // kept in lastError.
        assertEquals("Wrong URL or token", Sync.run(app))
        assertEquals("Wrong URL or token", store.lastError)
        server.answer = { 200 to """{"ok": true, "error": "unauthorized"}""".toByteArray() }
        assertEquals("Wrong URL or token", Sync.run(app))
        server.answer = { 500 to "oops".toByteArray() }
        // Other HTTP failures include the status code in the message.
        assertEquals("Server error (500)", Sync.run(app))
        server.close()
        // With the server closed, the message names the exception type; lastSyncAt stays 0 because
        // no sync in this test succeeded.
        assertEquals("No connection: ConnectException", Sync.run(app))
        assertEquals(0L, store.lastSyncAt)
    }

    @Test
    fun syncsInTheBackground() {
        // Setting up androidx.startup's provider lets WorkManager initialise under Robolectric.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val work = WorkManager.getInstance(app)
        val service = Robolectric.setupService(ReplyService::class.java)
        service.onListenerConnected()
        val first = work.getWorkInfosForUniqueWork("sync").get().single().id
        service.onListenerConnected()
        // Connecting the listener twice still leaves one unique "sync" work item with the same id.
        assertEquals(first, work.getWorkInfosForUniqueWork("sync").get().single().id)

        store.url = server.url
        store.token = "t"
        val run = OneTimeWorkRequestBuilder<SyncWorker>().build()
        work.enqueue(run)
        // waitFor runs the main looper while the worker's thread finishes.
        waitFor { work.getWorkInfoById(run.id).get()?.state == WorkInfo.State.SUCCEEDED }
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(run.id).get()?.state)
        assertEquals("7", store.version)
    }
}
