package de.jaldalin.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Startet die App (README: Starten): GreenMail als Mailserver, MainActivity unter Robolectric
 * wie vom Launcher, den Dienst, den sie anfordert, und den Hauptthread, bis man abbricht.
 * Kein Test: der Name passt nicht zu den Tests, die `mvn test` sucht.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        greenMail()
        println("GreenMail: $ADRESSE / $PASSWORT, IMAP 127.0.0.1:3143, SMTP 127.0.0.1:3025")
        val app = RuntimeEnvironment.getApplication()
        val url = starte(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).second
        Robolectric.buildService(MailService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        println("Oberfläche: $url")
        val gezeigt = HashSet<Any>()
        while (true) {
            laufen()
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .filter { gezeigt.add(it) }.forEach { println("Benachrichtigung: " +
                    "${it.extras.getString(Notification.EXTRA_TITLE)} – ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}") }
            ShadowToast.getLatestToast()?.takeIf { gezeigt.add(it) }?.let { println("Toast: ${ShadowToast.getTextOfLatestToast()}") }
        }
    }
}
