/*
 * Drives Balu's API end to end against GreenMail: saving the account, sending a mail to oneself,
 * listing it, reading it and downloading its attachment, plus the error answers. The server is
 * started directly before each test, because most tests never launch the activity.
 */
package de.jaldalin.app

import android.content.Intent

import java.net.URL
import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MailTest {
    private val mail = greenMail()
    @Before fun server() = Balu.ensureServer(RuntimeEnvironment.getApplication())
    @After fun ende() = mail.stop()

    @Test fun kontoGespeichertLeeresFeldAbgelehnt() {
        // A blank smtp fails the save and leaves no account behind, as the {} below shows.
        val (code, text) = api("konto", KONTO.put("smtp", " "))
        assertEquals(400, code)
        assertTrue(text.contains("Bitte alle Felder ausfüllen."))
        assertEquals("{}", api("konto").second)
        assertEquals(200, api("konto", KONTO).first)
        val k = JSONObject(api("konto").second)
        assertEquals(ADRESSE, k.getString("adresse"))
        assertEquals("3025", k.getString("smtpPort"))
        // The password is stored but never returned.
        assertFalse(k.has("passwort"))
    }

    @Test fun sendenListeLesenAnhangLaden() {
        api("konto", KONTO)
        val datei = JSONObject().put("name", "Rä tsel.txt").put("mime", "text/plain")
            .put("daten", Base64.getEncoder().encodeToString("Hallo".toByteArray()))
        val neu = JSONObject().put("an", ADRESSE).put("betreff", "Grüße").put("text", "Siehe https://example.org")
        // The mail goes to the account itself, so it appears in its own INBOX.
        assertEquals(200, api("senden", neu.put("dateien", JSONArray().put(datei))).first)
        val eintrag = JSONArray(api("liste").second).getJSONObject(0)
        assertEquals("Grüße", eintrag.getString("betreff"))
        assertFalse(eintrag.getBoolean("gelesen"))
        val uid = eintrag.getLong("uid")
        val m = JSONObject(api("mail?ordner=INBOX&uid=$uid").second)
        assertEquals(ADRESSE, m.getString("von"))
        assertEquals("Siehe https://example.org", m.getString("text"))
        assertEquals("Rä tsel.txt", m.getJSONArray("anhaenge").getJSONObject(0).getString("name"))
        // Reading through /api/mail has set the seen flag.
        assertTrue(JSONArray(api("liste").second).getJSONObject(0).getBoolean("gelesen"))

        val url = "http://127.0.0.1:8025/api/anhang?ordner=INBOX&uid=$uid&n=0&t=${Balu.TOKEN}"
        val c = URL(url).openConnection()
        assertEquals("Hallo", c.getInputStream().use { String(it.readBytes()) })
        // The space and umlaut in the name are percent-encoded as UTF-8.
        assertEquals("attachment; filename*=UTF-8''R%C3%A4%20tsel.txt", c.getHeaderField("Content-Disposition"))
        val (a, _) = starte(Intent(Intent.ACTION_MAIN))
        // The activity's download listener saves the file and reports it with a toast.
        shadowOf(web(a)).downloadListener.onDownloadStart(url, "", c.getHeaderField("Content-Disposition"), "text/plain", 5)
        val ende = System.currentTimeMillis() + 10_000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < ende) laufen()
        assertEquals("„Rä tsel.txt“ wurde in „Downloads“ gespeichert", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // Index 9 has no attachment, so the download fails; besides the error toast, exactly one
        // content URI is expected to have been deleted.
        shadowOf(web(a)).downloadListener.onDownloadStart(url.replace("n=0", "n=9"), "", null, "text/plain", 0)
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < ende + 10_000) laufen()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download fehlgeschlagen: "))
        assertEquals(1, shadowOf(a.get().contentResolver).deletedUris.size)
    }

    @Test fun fehlerWerdenGemeldet() {
        api("konto", KONTO)
        val (code, text) = api("senden", JSONObject().put("an", "").put("text", "x"))
        assertEquals(400, code)
        assertTrue(text.contains("Bitte einen Empfänger angeben."))
        // With GreenMail stopped, the SMTP connect fails and Balu answers 500 with the exception
        // message.
        mail.stop()
        val (code2, text2) = api("senden", JSONObject().put("an", ADRESSE))
        assertEquals(500, code2)
        assertTrue(text2, text2.contains("connect"))
    }
}
