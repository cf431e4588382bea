/*
 * Drives MainActivity against a local TestServer that always answers payload(). A first Connect
 * with a URL but no token gets the "Not set up" toast and stays on the setup card. Adding a token
 * brings up the main content with status, days and three rule rows. The test then flips the
 * enabled switch and resets.
 */
package com.peltalio.autoreply

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val screen = Robolectric.setupActivity(MainActivity::class.java)

    private fun <T : View> view(id: Int): T = screen.findViewById<T>(id)!!

    private fun clickAndWait(id: Int, done: () -> Boolean) {
        view<View>(id).performClick()
        waitFor(done)
    }

    @Test
    fun connectsShowsTheAccountAndResets() = TestServer { 200 to payload().toString().toByteArray() }.use { server ->
        view<EditText>(R.id.urlInput).setText(server.url)
        // The sync runs on its own thread, so the test polls until a toast appears.
        clickAndWait(R.id.connectBtn) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Not set up", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, view<View>(R.id.setupCard).visibility)

        view<EditText>(R.id.tokenInput).setText("t")
        clickAndWait(R.id.connectBtn) { view<View>(R.id.mainContent).visibility == View.VISIBLE }
        assertEquals("active", view<TextView>(R.id.statusText).text.toString())
        // payload() ends nine days from today, and the end day counts, hence 10.
        assertEquals("10 days left", view<TextView>(R.id.daysLeft).text.toString())
        assertEquals(3, view<LinearLayout>(R.id.rulesList).childCount)

        view<Switch>(R.id.enabledSwitch).performClick()
        // A new Store reads the persisted value, which proves the switch writes straight through.
        assertFalse(Store(screen).enabled)
        view<View>(R.id.resetLink).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.setupCard).visibility)
    }
}
