/*
 * Creates two notification channels and builds the notifications for the running service and for
 * new mails. init has to run first, because every notification names one of these channel ids.
 * dienst supplies the foreground notification for MailService. neueMail posts one notification per
 * mail that opens MainActivity with an open extra.
 */
package de.jaldalin.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import org.json.JSONObject

/** Benachrichtigungen: ein Kanal für neue Mails, ein leiser für den laufenden Dienst. */
object Notifier {
    private const val NEU = "neue_mails"
    private const val DIENST = "dienst"

    private fun nm(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)

    fun init(ctx: Context) {
        nm(ctx).createNotificationChannel(
            NotificationChannel(NEU, "Neue Mails", NotificationManager.IMPORTANCE_DEFAULT))
        // IMPORTANCE_MIN keeps the permanent service notification quiet.
        nm(ctx).createNotificationChannel(
            NotificationChannel(DIENST, "Mail-Prüfung", NotificationManager.IMPORTANCE_MIN))
    }

    /** Leise Meldung des Vordergrund-Dienstes. */
    fun dienst(ctx: Context): Notification = Notification.Builder(ctx, DIENST)
        .setSmallIcon(R.drawable.ic_stat_mail).setContentTitle("Mails werden geprüft").build()

    /** Eine neue Mail aus Balu.liste; Tippen öffnet sie (Extra "open" = Adresse|INBOX|UID). */
    fun neueMail(ctx: Context, adresse: String, m: JSONObject) {
        val uid = m.getLong("uid")
        val open = Intent(ctx, MainActivity::class.java).putExtra("open", "$adresse|INBOX|$uid")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The UID as request code gives each mail its own PendingIntent, so their open extras
        // don't overwrite each other.
        val pi = PendingIntent.getActivity(ctx, uid.toInt(), open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // With the address as tag and the UID as id, reporting the same mail again replaces its
        // notification instead of adding one.
        nm(ctx).notify(adresse, uid.toInt(), Notification.Builder(ctx, NEU)
            .setSmallIcon(R.drawable.ic_stat_mail).setContentTitle(m.getString("von"))
            .setContentText(m.getString("betreff")).setAutoCancel(true).setContentIntent(pi).build())
    }
}
