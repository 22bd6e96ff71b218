/*
 * Tests the activity's start and navigation: the placeholder page before the UI URL with the
 * token, a start error shown once, back and resume handed to the page, and links leaving the app.
 */
package de.jaldalin.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest

import java.net.HttpURLConnection
import java.net.URL

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun warteseiteDannOberflaeche() {
        val (c, url) = starte(Intent(Intent.ACTION_MAIN))
        // The token sits in the URL fragment, which the browser does not send to the server.
        assertTrue(shadowOf(web(c)).lastLoadDataWithBaseURL.data.contains("wird gestartet"))
        assertEquals("http://127.0.0.1:8025/#t=${Balu.TOKEN}&a=1", url)
        assertTrue(URL("http://127.0.0.1:8025/").readText().contains("bmBack"))
        // Without t, API paths answer 403, while the root page above needs no token.
        assertEquals(403, (URL("http://127.0.0.1:8025/api/konto").openConnection() as HttpURLConnection).responseCode)
    }

    @Test fun startfehlerEinmalAlsToast() {
        Balu.ensureServer(RuntimeEnvironment.getApplication())
        val feld = Balu::class.java.getDeclaredField("server").apply { isAccessible = true }
        val laufend = feld.get(Balu)
        feld.set(Balu, null)  // ein zweiter Server findet den Port belegt
        // The running server is restored in finally so later tests still find it.
        try { starte(Intent(Intent.ACTION_MAIN)) } finally { feld.set(Balu, laufend) }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fehler beim Start: "))
        assertEquals(1, ShadowToast.shownToastCount())
        // The activity shows lastError as one toast and then clears it.
        assertNull(Balu.lastError)
    }

    @Test fun zurueckFortsetzenFremdeLinks() {
        val (c, _) = starte(Intent(Intent.ACTION_MAIN))
        val w = shadowOf(web(c))
        c.get().onBackPressedDispatcher.onBackPressed()
        // Back is handed to the page's bmBack.
        assertEquals("(window.bmBack && window.bmBack()) ? 1 : 0", w.lastEvaluatedJavascript)
        c.pause().resume()
        assertEquals("window.bmResume && window.bmResume()", w.lastEvaluatedJavascript)
        fun link(u: String) = w.webViewClient.shouldOverrideUrlLoading(web(c), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // Links to the local server stay in the WebView; other links return true and open through
        // an external activity.
        assertFalse(link("http://127.0.0.1:8025/x"))
        assertTrue(link("https://example.org/a"))
        assertEquals("https://example.org/a", shadowOf(c.get()).nextStartedActivity.dataString)
    }
}
