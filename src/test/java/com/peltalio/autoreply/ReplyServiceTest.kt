/*
 * Feeds ReplyService synthetic chat notifications that carry a Reply action and reads the answers
 * back from the broadcasts that action fires. Before each test, connect stores a URL, a token and
 * payload(), so the rules are active. The URL points to port 1, so nothing is actually served. The
 * tests check a single reply for a repeated message, and that four kinds of message get no answer
 * at all.
 */
package com.peltalio.autoreply

import android.app.Application
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import java.time.LocalDate
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReplyServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = Store(app)
    private val service = Robolectric.setupService(ReplyService::class.java)
    private val ann = Person.Builder().setName("Ann").build()

    @Before
    fun connect() {
        store.url = "http://127.0.0.1:1/rules"
        store.token = "t"
        store.savePayload(payload())
    }

    /**
     * from = null builds a message with no sender, which the tests treat as the user's own
     * message; group marks the conversation as a group chat.
     */
    private fun post(text: String, from: Person? = ann, pkg: String = "com.whatsapp", group: Boolean = false) {
        val input = androidx.core.app.RemoteInput.Builder("reply").setAllowFreeFormInput(true).build()
        // The reply action broadcasts the "send" intent; FLAG_MUTABLE lets the RemoteInput text be
        // filled into it.
        val send = PendingIntent.getBroadcast(app, 0, Intent("send"), PendingIntent.FLAG_MUTABLE)
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName("Me").build())
            .setGroupConversation(group).addMessage(text, 1000L, from)
        val n = NotificationCompat.Builder(app, "chats").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setStyle(style).addAction(NotificationCompat.Action.Builder(0, "Reply", send).addRemoteInput(input).build())
            .build()
        // Every post uses the same package, id and post time, so two posts of the same text look
        // identical.
        service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 5L))
    }

    private fun sentReplies() = shadowOf(app).broadcastIntents
        .map { RemoteInput.getResultsFromIntent(it)?.getCharSequence("reply").toString() }

    @Test
    fun answersAMatchingMessageOnceThroughItsReplyAction() {
        post("What are the FEES?")
        // The repeat is posted deliberately: only one reply and one counted reply must result.
        post("What are the FEES?")
        assertEquals(listOf("Fees are 100"), sentReplies())
        assertEquals(1, store.repliesSent)
    }

    @Test
    fun sendsNothingForOtherAppsOwnMessagesOffGroupsOrALapsedSubscription() {
        // Covers, in turn, another app, no sender, a group conversation, and a subscription whose
        // end date was yesterday.
        post("fees", pkg = "org.telegram.messenger")
        post("fees", from = null)
        post("fees", group = true)
        store.savePayload(payload(end = LocalDate.now().minusDays(1)))
        post("hello")
        assertEquals(emptyList<String>(), sentReplies())
        assertEquals(0, store.repliesSent)
    }
}
