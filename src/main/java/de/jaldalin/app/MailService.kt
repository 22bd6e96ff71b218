/*
 * Runs as a foreground service that polls the inbox through Balu.liste and posts one notification
 * per new unread mail via Notifier. A single daemon thread checks at once and then every 15
 * minutes. pruefen stores the highest reported UID under gemeldet, so each mail is reported once.
 */
package de.jaldalin.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.content.ContextCompat

/** Vordergrund-Dienst: prüft INBOX beim Start und dann alle 15 Minuten auf neue Mails. */
class MailService : Service() {
    private var pruefer: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(1, Notifier.dienst(this))
        // The null check keeps repeated start commands from spawning more threads. A failed check
        // is swallowed and retried after the pause.
        if (pruefer == null) pruefer = Thread {
            while (true) {
                try { pruefen(this) } catch (_: Exception) {}
                Thread.sleep(15 * 60 * 1000L)
            }
        }.apply { isDaemon = true; start() }
        return START_STICKY
    }

    companion object {
        fun start(ctx: Context) =
            ContextCompat.startForegroundService(ctx, Intent(ctx, MailService::class.java))

        /** Meldet ungelesene Mails, deren UID über der zuletzt gemeldeten liegt. */
        fun pruefen(ctx: Context) {
            val prefs = ctx.getSharedPreferences("balu", Context.MODE_PRIVATE)
            // Without a saved address nothing is checked and gemeldet stays as it was.
            val adresse = prefs.getString("adresse", null) ?: return
            var hoechste = prefs.getLong("gemeldet", 0)
            val liste = Balu.liste(ctx)
            // liste is newest first, so walking it backwards reports the oldest first and hoechste
            // only grows: with gemeldet 7, unread 8 and 10 and read 9, it notifies 8 and 10 and
            // stores 10.
            for (i in liste.length() - 1 downTo 0) {
                val m = liste.getJSONObject(i)
                if (m.getBoolean("gelesen") || m.getLong("uid") <= hoechste) continue
                Notifier.neueMail(ctx, adresse, m)
                hoechste = m.getLong("uid")
            }
            prefs.edit().putLong("gemeldet", hoechste).apply()
        }
    }
}
