/*
 * The start screen lets the user type a server URL and token, stores them, and runs a sync on a
 * background thread. Each finished sync and each resume redraws the screen through render. render
 * shows either the setup card or the main content, depending on store.configured, and fills every
 * view from the store. The switch listeners write straight to the store. When render sets
 * isChecked, they fire only with values just read from the store, so they write back the same
 * values.
 */
package com.peltalio.autoreply

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import java.text.DateFormat
import java.util.Date
import kotlin.concurrent.thread

/** The start screen: the setup card until URL and token are stored, then status, controls and rules. */
class MainActivity : Activity() {

    /**
     * Assigned in onCreate before any listener is set up or any render runs, since onResume always
     * follows onCreate.
     */
    private lateinit var store: Store

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = Store(this)
        click(R.id.connectBtn) {
            // Stored exactly as typed, with no trimming or checks; whether the pair works is
            // decided by the sync that follows.
            store.url = view<EditText>(R.id.urlInput).text.toString()
            store.token = view<EditText>(R.id.tokenInput).text.toString()
            sync()
        }
        click(R.id.syncBtn) { sync() }
        click(R.id.accessBtn) { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
        click(R.id.batteryBtn) {
            // This settings action needs the app's own package as a "package:<name>" data URI.
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
        click(R.id.editBtn) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(store.url))) }
        // Once clearAll leaves the store unconfigured, render shows the setup card again; the
        // activity test checks this.
        click(R.id.resetLink) { store.clearAll(); render() }
        view<Switch>(R.id.enabledSwitch).setOnCheckedChangeListener { _, on -> store.enabled = on }
        view<Switch>(R.id.groupsSwitch).setOnCheckedChangeListener { _, on -> store.replyInGroups = on }
    }

    // Notification access may have changed in the settings meanwhile.
    override fun onResume() {
        super.onResume()
        render()
    }

    /**
     * findViewById returns null for an id missing from the layout; !! turns that into an immediate
     * exception.
     */
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    private fun click(id: Int, action: () -> Unit) = view<View>(id).setOnClickListener { action() }

    /** Sync.run off the main thread, then the screen again; an error is shown to the user. */
    private fun sync() = thread {
        val error = Sync.run(this)
        runOnUiThread {
            if (error != null) Toast.makeText(this, error, Toast.LENGTH_LONG).show()
            render()
        }
    }

    private fun render() {
        // Both visibilities come from the same flag, so exactly one of the two is shown; the early
        // return skips reading payload fields when the app isn't set up.
        view<View>(R.id.setupCard).visibility = if (store.configured) View.GONE else View.VISIBLE
        view<View>(R.id.mainContent).visibility = if (store.configured) View.VISIBLE else View.GONE
        if (!store.configured) return

        // The logo is shown only when a cached file exists; otherwise the ImageView is hidden.
        val logo = Sync.logoFile(this).takeIf { it.exists() }
        view<ImageView>(R.id.logo).apply {
            visibility = if (logo != null) View.VISIBLE else View.GONE
            if (logo != null) setImageBitmap(BitmapFactory.decodeFile(logo.path))
        }
        view<TextView>(R.id.schoolName).text = store.branding.optString("name")
        view<TextView>(R.id.banner).apply {
            text = store.serverMessage
            // The banner is hidden whenever the server message is empty.
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
        view<TextView>(R.id.statusText).apply {
            // The colour follows store.working even when no payload is stored yet.
            text = if (store.payload == null) getString(R.string.not_connected) else store.status
            setTextColor(getColor(if (store.working) R.color.good else R.color.bad))
        }
        // In the activity test, an end date nine days ahead shows "10 days left", because the end
        // day itself counts.
        view<TextView>(R.id.daysLeft).text = getString(R.string.days_left, store.daysLeft)
        view<TextView>(R.id.period).text = "${store.startDate ?: "?"} – ${store.endDate ?: "?"}"

        view<Switch>(R.id.enabledSwitch).isChecked = store.enabled
        view<Switch>(R.id.groupsSwitch).isChecked = store.replyInGroups
        // This is checked again on every resume, because access is granted in system settings
        // outside this screen.
        val granted = packageName in NotificationManagerCompat.getEnabledListenerPackages(this)
        view<TextView>(R.id.accessText).text =
            if (granted) "Notification access granted" else "Notification access not granted"

        // A stored error outranks a successful timestamp; a lastSyncAt of 0 means no sync has ever
        // succeeded.
        val last = when {
            store.lastError.isNotEmpty() -> "Sync failed: ${store.lastError}"
            store.lastSyncAt > 0 -> "Last sync ${DateFormat.getDateTimeInstance().format(Date(store.lastSyncAt))}, version ${store.version}"
            else -> "Not synced yet"
        }
        view<TextView>(R.id.syncText).text = "$last\nReplies sent: ${store.repliesSent}"

        view<LinearLayout>(R.id.rulesList).apply {
            // Cleared first so that repeated renders don't stack duplicate rows; there is one row
            // per rule, and disabled rules are marked.
            removeAllViews()
            for (r in store.rules) addView(TextView(context).apply {
                text = "${r.keyword} (${r.mode}) → ${r.reply}" + if (r.enabled) "" else " [disabled]"
            })
        }
    }
}
