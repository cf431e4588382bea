package com.peltalio.autoreply

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import kotlin.concurrent.thread

/**
 * The whole engine. NotificationListenerService gives us WhatsApp's
 * notifications. On a match we invoke the notification's own RemoteInput
 * reply action.
 */
class ReplyService : NotificationListenerService() {

    private val packages = setOf("com.whatsapp", "com.whatsapp.w4b")

    // recently-handled (notification key, timestamp, text) entries, so a
    // re-posted notification isn't answered twice.
    private val handled = object : LinkedHashMap<String, Long>(256, 0.75f, true) {
        // Access-ordered map that drops its least recently used entry past 300, so an evicted
        // message re-posted later is answered again.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>) = size > 300
    }

    override fun onListenerConnected() {
        Sync.schedule(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName !in packages) return
        val store = Store(this)
        if (!store.configured || !store.enabled) return

        // periodic background refresh rides on notification events
        if (System.currentTimeMillis() - store.lastSyncAt > 6 * 3600_000L) {
            // 6 × 3,600,000 ms is six hours, and the sync runs off the listener's thread.
            thread { Sync.run(this) }
        }

        // only reply while the subscription is working
        if (!store.working) return

        val notification = sbn.notification
        // Summary notifications are skipped. Only the individual conversation notifications are
        // handled.
        if (notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return

        val style = NotificationCompat.MessagingStyle
            .extractMessagingStyleFromNotification(notification)
        // groups are opt-in (settings toggle) and sender-less messages are
        // never replied to
        if (style?.isGroupConversation == true && !store.replyInGroups) return

        val last = style?.messages?.lastOrNull()
        // Without MessagingStyle, fall back to EXTRA_TEXT. With it, a null sender marks the user's
        // own message, which is never answered.
        if (style == null || last?.person != null) {
            val text = last?.text
                ?: notification.extras.getCharSequence(Notification.EXTRA_TEXT)
            text ?: return
            val body = text.toString().trim()
            if (body.isEmpty()) return

            // re-post of a message we already answered → skip
            val id = "${sbn.key}|${last?.timestamp ?: sbn.postTime}|$body"
            // The id is recorded before rule lookup and sending, so a failed or unmatched message
            // is not retried.
            synchronized(handled) {
                if (handled.containsKey(id)) return
                handled[id] = System.currentTimeMillis()
            }

            val rule = store.findRule(body) ?: return
            val action = replyAction(notification) ?: return
            try {
                val remoteInputs = action.remoteInputs ?: return
                val bundle = Bundle()
                // Every result key gets the same reply text.
                for (ri in remoteInputs) bundle.putCharSequence(ri.resultKey, rule.reply)
                val intent = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                RemoteInput.addResultsToIntent(remoteInputs, intent, bundle)
                action.actionIntent.send(this, 0, intent)
                // Counted only after send returns without throwing.
                store.repliesSent = store.repliesSent + 1
            } catch (e: Exception) {
                // reply could not be sent → skip
            }
        }
    }

    /** Direct actions first, then the wearable extender's actions; the first
     *  one accepting free-form input wins. */
    private fun replyAction(n: Notification): Notification.Action? {
        val direct = n.actions?.toList() ?: emptyList()
        val wearable = Notification.WearableExtender(n).actions
        // Only an action with a free-form RemoteInput can carry reply text.
        return (direct + wearable).firstOrNull { it.remoteInputs?.any { ri -> ri.allowFreeFormInput } == true }
    }
}
