package de.jaldalin.app

import android.content.Context
import android.text.Html

import com.sun.mail.imap.IMAPFolder

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response.Status

import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLEncoder
import java.util.Base64
import java.util.Properties
import java.util.UUID

import javax.activation.DataHandler
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.UIDFolder
import javax.mail.internet.ContentType
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.util.ByteArrayDataSource

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lokaler Server auf 127.0.0.1:8025: liefert die Oberfläche (assets/index.html) und unter
 * /api/… die Mail-API (IMAP/SMTP), die nur mit t=TOKEN antwortet.
 */
object Balu {
    /** Zufälliges Geheimnis, einmal je Prozess. */
    val TOKEN: String = UUID.randomUUID().toString().replace("-", "")
    /** Grund, warum der Server nicht starten konnte; MainActivity zeigt ihn einmal. */
    @Volatile var lastError: String? = null
    /**
     * Stays at its previous value, null or a dead server, when a start fails, so the next
     * ensureServer call tries again.
     */
    private var server: NanoHTTPD? = null
    private lateinit var app: Context
    /**
     * The account fields that konto returns and kontoSpeichern requires; the password is kept out
     * of this list so konto never sends it back.
     */
    private val FELDER = listOf("adresse", "imap", "imapPort", "smtp", "smtpPort")
    private const val JSON = "application/json; charset=utf-8"

    /** Startet den Server, falls er noch nicht läuft. */
    @Synchronized fun ensureServer(ctx: Context) {
        app = ctx.applicationContext  // stets der neueste Context
        // With a live server the call does nothing more, so repeated calls reuse one listener.
        if (server?.isAlive == true) return
        val s = object : NanoHTTPD("127.0.0.1", 8025) {
            // Reads the field app at request time instead of a value captured here, so a later
            // ensureServer call changes the context even for a running server.
            override fun serve(session: IHTTPSession): Response = antwort(app, session)
        }
        // The second argument makes NanoHTTPD's threads daemons. server is assigned only after
        // start succeeds, and a failure such as a port already in use ends up in lastError instead
        // of being thrown.
        try { s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true); server = s }
        catch (e: Exception) { lastError = e.message ?: e.toString() }
    }

    private fun antwort(ctx: Context, s: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        // The root page is served without any token check.
        if (s.uri == "/") return NanoHTTPD.newFixedLengthResponse(Status.OK, "text/html; charset=utf-8",
            ctx.assets.open("index.html").use { String(it.readBytes()) })
        @Suppress("DEPRECATION") val p = s.parms
        // Every other path must start with /api/ and carry t equal to TOKEN, otherwise the answer
        // is 403.
        if (!s.uri.startsWith("/api/") || p["t"] != TOKEN) return fehler(Status.FORBIDDEN, "Kein Zugriff")
        // require failures and unknown UIDs throw IllegalArgumentException and answer 400 with
        // their message, and so do non-numeric uid or n values, because NumberFormatException is a
        // subclass. A missing parameter hits !! and, like a refused connection, answers 500.
        return try {
            // Only POST has a body, which is also how /api/konto tells reading from saving.
            // NanoHTTPD puts a non-form body under postData, and a missing one becomes {}, so
            // handlers see empty fields instead of null.
            val body = if (s.method != NanoHTTPD.Method.POST) null
                else JSONObject(HashMap<String, String>().also { s.parseBody(it) }["postData"] ?: "{}")
            when (s.uri) {
                "/api/konto" -> json(if (body == null) konto(ctx) else kontoSpeichern(ctx, body))
                "/api/liste" -> json(liste(ctx))
                "/api/mail" -> json(mail(ctx, p["ordner"]!!, p["uid"]!!.toLong()))
                "/api/anhang" -> anhang(ctx, p["ordner"]!!, p["uid"]!!.toLong(), p["n"]!!.toInt())
                "/api/teilen" -> json(File(ctx.filesDir, "teilen/${p["id"]}/dateien.json").readText())
                "/api/senden" -> json(senden(ctx, body!!))
                else -> fehler(Status.NOT_FOUND, "Unbekannt: ${s.uri}")
            }
        } catch (e: IllegalArgumentException) { fehler(Status.BAD_REQUEST, e.message) }
        catch (e: Exception) { fehler(Status.INTERNAL_ERROR, e.message ?: e.toString()) }
    }

    /**
     * Serialises a JSONObject or JSONArray via toString and always answers 200.
     */
    private fun json(x: Any) = NanoHTTPD.newFixedLengthResponse(Status.OK, JSON, x.toString())
    /**
     * JSONObject.put with a null text drops the key, so an exception without a message yields {}.
     */
    private fun fehler(st: Status, text: String?) =
        NanoHTTPD.newFixedLengthResponse(st, JSON, JSONObject().put("fehler", text).toString())

    // --- Konto (SharedPreferences "balu") ---

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("balu", Context.MODE_PRIVATE)

    /** Das gespeicherte Konto ohne Passwort; {} wenn keines gespeichert ist. */
    private fun konto(ctx: Context) = JSONObject().apply { FELDER.forEach { put(it, prefs(ctx).getString(it, null)) } }

    /**
     * All fields plus the password must be non-blank. The password is stored untrimmed and the
     * rest trimmed, and the result is read back through konto, so no password appears in it.
     */
    private fun kontoSpeichern(ctx: Context, b: JSONObject): JSONObject {
        val e = prefs(ctx).edit()
        for (f in FELDER + "passwort") {
            val v = b.optString(f)
            require(v.isNotBlank()) { "Bitte alle Felder ausfüllen." }
            e.putString(f, if (f == "passwort") v else v.trim())  // Leerzeichen im Passwort zählen
        }
        // Reached only when every require passed; an editor that is never applied discards its
        // puts, so a single blank field, such as the " " for smtp in MailTest, stores nothing.
        e.apply()
        return konto(ctx)
    }

    /**
     * Throws a NullPointerException, and so the request answers 500, while no account has been
     * saved.
     */
    private fun kontoWert(ctx: Context, f: String) = prefs(ctx).getString(f, null)!!

    /** Port 993 (IMAP) und 465 (SMTP) heißen SSL, sonst STARTTLS, wenn der Server es anbietet. */
    private fun sitzung() = Session.getInstance(Properties().apply {
        put("mail.imap.starttls.enable", "true")
        put("mail.smtp.starttls.enable", "true")
        put("mail.smtp.auth", "true")
    })

    /** Öffnet einen IMAP-Ordner des Kontos, führt block aus und schließt wieder. */
    private fun <T> ordner(ctx: Context, name: String, mode: Int, block: (IMAPFolder) -> T): T {
        // The port alone picks the protocol: 993 means imaps, any other port means imap with
        // STARTTLS; the tests' 3143 uses imap.
        val port = kontoWert(ctx, "imapPort").toInt()
        // use closes the store even when connect or the block throws.
        return sitzung().getStore(if (port == 993) "imaps" else "imap").use { st ->
            st.connect(kontoWert(ctx, "imap"), port, kontoWert(ctx, "adresse"), kontoWert(ctx, "passwort"))
            val f = st.getFolder(name) as IMAPFolder
            f.open(mode)
            // close(false) does not expunge. It runs even if block throws and before the store
            // closes.
            try { block(f) } finally { f.close(false) }
        }
    }

    /**
     * A null array, such as a message without CC, gives an empty string; InternetAddress values
     * are written in their Unicode form.
     */
    private fun adressen(a: Array<javax.mail.Address>?) =
        a?.joinToString(", ") { (it as? InternetAddress)?.toUnicodeString() ?: it.toString() } ?: ""

    /** INBOX, neueste zuerst, höchstens 50: [{uid, von, betreff, datum, gelesen}]. */
    fun liste(ctx: Context): JSONArray = ordner(ctx, "INBOX", Folder.READ_ONLY) { f ->
        val n = f.messageCount
        // Message numbers start at 1, so the newest 50 are n-49..n: with n = 120 that is 71..120,
        // with n = 30 it is 1..30.
        val msgs = f.getMessages(maxOf(1, n - 49), n)
        // One batch fetch of envelope, flags and UID spares a server round trip per message in the
        // mapping below.
        f.fetch(msgs, FetchProfile().apply {
            add(FetchProfile.Item.ENVELOPE); add(FetchProfile.Item.FLAGS); add(UIDFolder.FetchProfileItem.UID)
        })
        // Reversed so the newest comes first. datum is 0 when the sent date is missing.
        JSONArray(msgs.reversed().map { m ->
            JSONObject().put("uid", f.getUID(m)).put("von", adressen(m.from)).put("betreff", m.subject ?: "")
                .put("datum", m.sentDate?.time ?: 0).put("gelesen", m.isSet(Flags.Flag.SEEN))
        })
    }

    /** Alle Blatt-Teile einer Mail in ihrer Reihenfolge. */
    private fun teile(p: Part): List<Part> = if (!p.isMimeType("multipart/*")) listOf(p)
        else (p.content as Multipart).let { m -> (0 until m.count).flatMap { teile(m.getBodyPart(it)) } }

    /**
     * A part counts as an attachment when it has a file name or an attachment disposition,
     * compared ignoring case; anything else remains a text candidate.
     */
    private fun istAnhang(p: Part) = p.fileName != null || Part.ATTACHMENT.equals(p.disposition, true)

    /**
     * Opened read-write so that fetching the body can set the seen flag; MailTest expects gelesen
     * to be true in liste afterwards.
     */
    private fun mail(ctx: Context, ordner: String, uid: Long) = ordner(ctx, ordner, Folder.READ_WRITE) { f ->
        val m = f.getMessageByUID(uid) ?: throw IllegalArgumentException("Mail nicht gefunden.")
        // partition keeps the part order on both sides, so index n in anhaenge is the same n that
        // anhang looks up.
        val (anh, rest) = teile(m).partition(::istAnhang)
        // Plain text wins. Only without it is the first HTML part converted through Html.fromHtml,
        // and with neither, text is empty.
        val text = rest.firstOrNull { it.isMimeType("text/plain") }?.content?.toString()
            ?: rest.firstOrNull { it.isMimeType("text/html") }?.let { Html.fromHtml(it.content.toString(), 0).toString() }
        JSONObject().put("von", adressen(m.from)).put("an", adressen(m.getRecipients(Message.RecipientType.TO)))
            .put("cc", adressen(m.getRecipients(Message.RecipientType.CC))).put("betreff", m.subject ?: "")
            .put("datum", m.sentDate?.time ?: 0).put("text", text ?: "")
            .put("anhaenge", JSONArray(anh.mapIndexed { n, p ->
                JSONObject().put("n", n).put("name", p.fileName ?: "Anhang").put("groesse", p.size) }))
    }

    /**
     * The whole attachment is read into memory to answer with a fixed length. An n beyond the list
     * throws IndexOutOfBoundsException, which answers 500.
     */
    private fun anhang(ctx: Context, ordner: String, uid: Long, n: Int) = ordner(ctx, ordner, Folder.READ_ONLY) { f ->
        val p = teile(f.getMessageByUID(uid)).filter(::istAnhang)[n]
        val daten = p.inputStream.use { it.readBytes() }
        // baseType drops parameters such as charset from the part's content type.
        NanoHTTPD.newFixedLengthResponse(Status.OK, ContentType(p.contentType).baseType,
            ByteArrayInputStream(daten), daten.size.toLong()).apply {
            // RFC 5987 form. URLEncoder writes spaces as +, which is turned into %20, so "Rä
            // tsel.txt" becomes R%C3%A4%20tsel.txt.
            addHeader("Content-Disposition", "attachment; filename*=UTF-8''" +
                URLEncoder.encode(p.fileName ?: "Anhang", "UTF-8").replace("+", "%20"))
        }
    }

    /** Sendet eine Mail mit den gewählten Dateien und den geteilten Dateien von "teilen". */
    private fun senden(ctx: Context, b: JSONObject): JSONObject {
        val an = b.optString("an").trim()
        // Only TO is checked; cc and bcc may be empty.
        require(an.isNotEmpty()) { "Bitte einen Empfänger angeben." }
        val s = sitzung()
        val m = MimeMessage(s)
        m.setFrom(InternetAddress(kontoWert(ctx, "adresse")))
        // parse takes a comma-separated list and throws AddressException on malformed input, which
        // answers 500.
        m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(an))
        m.setRecipients(Message.RecipientType.CC, InternetAddress.parse(b.optString("cc")))
        m.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(b.optString("bcc")))
        m.setSubject(b.optString("betreff"), "UTF-8")
        // The typed text is always the first body part. Uploaded dateien follow, then the shared
        // files, each in list order.
        val mp = MimeMultipart()
        mp.addBodyPart(MimeBodyPart().apply { setText(b.optString("text"), "UTF-8") })
        fun anhaengen(daten: ByteArray, name: String, mime: String) = mp.addBodyPart(MimeBodyPart().apply {
            // A missing or empty mime falls back to application/octet-stream.
            dataHandler = DataHandler(ByteArrayDataSource(daten, mime.ifEmpty { "application/octet-stream" }))
            fileName = name
        })
        b.optJSONArray("dateien")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let {
            // Each dateien entry carries base64 data, a name and an optional mime type.
            anhaengen(Base64.getDecoder().decode(it.getString("daten")), it.getString("name"), it.optString("mime")) } }
        // The id names a directory under filesDir/teilen whose dateien.json lists the shared
        // files; entries without a file key are skipped.
        b.optString("teilen").takeIf { it.isNotEmpty() }?.let { id ->
            val dir = File(ctx.filesDir, "teilen/$id")
            val a = JSONArray(File(dir, "dateien.json").readText())
            for (i in 0 until a.length()) a.getJSONObject(i).takeIf { it.has("file") }?.let {
                anhaengen(File(dir, it.getString("file")).readBytes(), it.getString("name"), it.optString("mime")) }
        }
        m.setContent(mp)
        val port = kontoWert(ctx, "smtpPort").toInt()
        // 465 means smtps and any other port means smtp, so the tests' 3025 uses smtp.
        s.getTransport(if (port == 465) "smtps" else "smtp").use { t ->
            t.connect(kontoWert(ctx, "smtp"), port, kontoWert(ctx, "adresse"), kontoWert(ctx, "passwort"))
            // allRecipients combines TO, CC and BCC, so BCC addresses are delivered to as well.
            t.sendMessage(m, m.allRecipients)
        }
        // An empty object tells the page that sending succeeded.
        return JSONObject()
    }
}
