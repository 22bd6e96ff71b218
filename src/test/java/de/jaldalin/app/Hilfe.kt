/*
 * Shared test helpers: a GreenMail server with one user on local SMTP and IMAP ports, the matching
 * account JSON, and an HTTP client for Balu's API. laufen and starte drive the Robolectric main
 * looper until the activity's WebView has loaded a URL.
 */
package de.jaldalin.app

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Gemeinsames für Tests und AppStart: GreenMail, Balus API, App-Start wie durch das System. */
const val ADRESSE = "nutzer@localhost"
const val PASSWORT = "geheim"
val SMTP = ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)
/**
 * A getter, so each use builds a new object; MailTest's put of a blank smtp doesn't leak into
 * later uses.
 */
val KONTO: JSONObject get() = JSONObject().put("adresse", ADRESSE).put("passwort", PASSWORT)
    .put("imap", "127.0.0.1").put("imapPort", "3143").put("smtp", "127.0.0.1").put("smtpPort", "3025")

/**
 * Login and address are both ADRESSE, matching Balu's use of the adresse field as login.
 */
fun greenMail() = GreenMail(arrayOf(SMTP, ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)))
    .apply { setUser(ADRESSE, ADRESSE, PASSWORT); start() }

/** Ruft /api/<pfad> mit dem Token auf (mit body als POST); gibt Status und Antworttext. */
fun api(pfad: String, body: JSONObject? = null): Pair<Int, String> {
    // Appends the token with ? or &, depending on whether the path already has a query, as
    // teilen?id=… does.
    val c = URL("http://127.0.0.1:8025/api/$pfad${if ('?' in pfad) '&' else '?'}t=${Balu.TOKEN}")
        .openConnection() as HttpURLConnection
    // text/plain keeps NanoHTTPD from parsing the body as a form, so it arrives whole under
    // postData.
    if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", "text/plain;charset=UTF-8"); c.outputStream.use { it.write(body.toString().toByteArray()) } }
    // For error statuses errorStream is set, so 400 and 500 bodies come back as text too.
    return c.responseCode to (c.errorStream ?: c.inputStream).use { String(it.readBytes()) }
}

/**
 * Runs pending main-thread work, then sleeps briefly so background threads can progress.
 */
fun laufen() { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

/**
 * Expects the WebView as the first child of the first child of the content view.
 */
fun web(c: ActivityController<MainActivity>) =
    ((c.get().findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/** Startet MainActivity mit dem Intent und wartet, bis die Oberfläche geladen wird. */
fun starte(i: Intent): Pair<ActivityController<MainActivity>, String> {
    val c = Robolectric.buildActivity(MainActivity::class.java, i).setup()
    val ende = System.currentTimeMillis() + 25_000
    // Gives up after 25 seconds, leaving the returned URL null.
    while (shadowOf(web(c)).lastLoadedUrl == null && System.currentTimeMillis() < ende) laufen()
    return c to shadowOf(web(c)).lastLoadedUrl
}
