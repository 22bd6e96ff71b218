/*
 * Checks how MainActivity handles the intents it receives: shared files, mailto links and the open
 * extra from mail notifications. Each test gets a fresh GreenMail server, stopped afterwards. It
 * launches the activity with starte, inspects the URL or JavaScript given to the WebView and
 * drives Balu's API through api.
 */
package de.jaldalin.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.Settings

import com.icegreen.greenmail.util.GreenMailUtil

import java.io.File
import java.net.URLEncoder

import jakarta.mail.Multipart

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntentTest {
    private val mail = greenMail()
    private val app = RuntimeEnvironment.getApplication()
    @After fun ende() = mail.stop()

    @Test fun geteilteDateienWerdenAngehaengt() {
        val a = File.createTempFile("eins", ".txt").apply { writeText("1") }
        val b = File.createTempFile("zwei", ".txt").apply { writeText("2") }
        val i = Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Urlaub")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf<Parcelable>(Uri.fromFile(a), Uri.fromFile(b), Uri.fromFile(a)))
        val (_, url) = starte(i)
        // The share id comes from the loaded URL, which also carries the subject as an encoded
        // mailto.
        val id = Regex("&share=(\\w+)&mailto=mailto%3A%3Fsubject%3DUrlaub$").find(url)!!.groupValues[1]
        val dateien = JSONArray(api("teilen?id=$id").second)
        assertEquals(listOf(a.name, b.name), (0..1).map { dateien.getJSONObject(it).getString("name") })
        assertEquals(2, dateien.length())
        api("konto", KONTO)
        assertEquals(200, api("senden", JSONObject().put("an", ADRESSE).put("teilen", id)).first)
        // Three parts: the text body plus the two shared files.
        assertEquals(3, (mail.receivedMessages.single().content as Multipart).count)
    }

    @Test fun mailtoBeimStartUndSpaeter() {
        val (c, url) = starte(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:b@x.de?subject=Hallo%20du")))
        // At start the mailto travels in the URL, with the URI's %20 encoded once more to %2520. A
        // later intent reaches the running page through bmMailto instead.
        assertTrue(url.endsWith("&a=1&mailto=mailto%3Ab%40x.de%3Fsubject%3DHallo%2520du"))
        c.newIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:c@x.de")))
        assertEquals("window.bmMailto && window.bmMailto(\"mailto:c@x.de\")", shadowOf(web(c)).lastEvaluatedJavascript)
    }

    @Test fun neueMailMeldenUndOeffnen() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (c, _) = starte(Intent(Intent.ACTION_MAIN))
        // The first start asks for the battery optimisation exemption; the last start below checks
        // that it isn't asked again.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        api("konto", KONTO)
        GreenMailUtil.sendTextEmail(ADRESSE, "anna@x.de", "Neu", "Text", SMTP)
        Robolectric.buildService(MailService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val ende = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for the service thread's first check to record a UID.
        while (app.getSharedPreferences("balu", 0).getLong("gemeldet", 0) == 0L && System.currentTimeMillis() < ende) Thread.sleep(50)
        val nm = app.getSystemService(NotificationManager::class.java)
        // The service notification has no content intent, so this picks the mail notification.
        val n = shadowOf(nm).allNotifications.single { it.contentIntent != null }
        assertEquals("anna@x.de", n.extras.getString("android.title"))
        nm.cancelAll()
        // A second check finds the UID already recorded and posts nothing.
        MailService.pruefen(app)
        assertEquals(0, shadowOf(nm).allNotifications.size)

        val open = shadowOf(n.contentIntent).savedIntent
        val p = open.getStringExtra("open")!!.split("|")
        assertEquals(listOf(ADRESSE, "INBOX"), p.take(2))
        // A fresh start carries the URL-encoded open extra in the URL; a running activity calls
        // bmOpenMail instead.
        assertTrue(starte(open).second.endsWith("&open=" + URLEncoder.encode(p.joinToString("|"), "UTF-8")))
        c.newIntent(open)
        assertEquals("window.bmOpenMail && window.bmOpenMail(\"${p[0]}\", \"INBOX\", \"${p[2]}\")",
            shadowOf(web(c)).lastEvaluatedJavascript)
        starte(Intent(Intent.ACTION_MAIN))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
