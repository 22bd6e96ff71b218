package de.jaldalin.app

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var web: WebView
    /**
     * Whatever the user answers to the notification prompt, the callback moves on to askBattery,
     * so the battery prompt always follows this one.
     */
    private val askNotify = registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { askBattery() }
    /**
     * Holds the WebView's pending file-chooser callback between onShowFileChooser and the picker
     * result. It is cleared after delivery so each callback is answered once.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()) { uris ->
        fileCallback?.onReceiveValue(uris.toTypedArray())
        fileCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drawing behind the system bars is made usable by the inset listener below, which pads
        // the root layout.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        web = WebView(this).apply {
            setBackgroundColor(0xFFEEF1F5.toInt())
        }
        val root = FrameLayout(this).apply {
            setBackgroundColor(0xFFEEF1F5.toInt())
            addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        setContentView(root)
        // Die App zeichnet bis an die Bildschirmkanten; System-, Tastatur- und
        // Aussparungs-Insets werden als Polsterung des Wurzel-Layouts angewendet.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val b = insets.getInsets(WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.displayCutout())
            v.setPadding(b.left, b.top, b.right, b.bottom)
            // Returning CONSUMED keeps the same insets from reaching the WebView, so the padding
            // is not applied twice.
            WindowInsetsCompat.CONSUMED
        }
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = true
            // A value of 100 keeps the page at its own text size regardless of the system font
            // scale.
            textZoom = 100
        }
        // Native Schnittstelle: erlaubte Links (http/https/tel/sms/geo) aus der
        // Web-Oberfläche über das System öffnen.
        web.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun openUrl(url: String) {
                val ok = url.matches(Regex("""(?i)^(https?|tel|sms|geo):.*"""))
                if (ok) try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
            }
        }, "BaluNative")
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val host = req.url.host
                if (host == "127.0.0.1") return false
                // Externe Links im System-Browser öffnen
                try { startActivity(Intent(Intent.ACTION_VIEW, req.url)) } catch (_: Exception) {}
                return true
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(view: WebView?, cb: ValueCallback<Array<Uri>>,
                                           p: FileChooserParams): Boolean {
                // An earlier pending chooser is answered with null before being replaced, so it is
                // not left waiting.
                fileCallback?.onReceiveValue(null)
                fileCallback = cb
                // The picker always offers every type; the accept types in p are not consulted.
                pickFiles.launch("*/*")
                return true
            }
        }
        // Downloads selbst in den Download-Ordner speichern
        web.setDownloadListener { url, _, cd, mime, _ -> saveDownload(url, cd, mime) }
        // Android-Zurück: zuerst die Web-Oberfläche (window.bmBack) fragen,
        // nur wenn sie nichts schließt, normal zurückgehen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // evaluateJavascript returns the value as JSON text, so only a numeric 1 arrives
                // as "1". If bmBack is missing, returns falsy or throws, the result is "0" or
                // "null" and normal back handling runs.
                web.evaluateJavascript("(window.bmBack && window.bmBack()) ? 1 : 0") { r ->
                    if (r != "1") {
                        // Disabling this callback briefly lets the dispatcher fall through to the
                        // default back action. Re-enabling it means the next press asks the page
                        // again.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        })
        startServer()
        setupBackground()
    }

    /** Hintergrund-Mail-Prüfung: Dienst + Benachrichtigungen einrichten. */
    private fun setupBackground() {
        Notifier.init(this)
        MailService.start(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions, or when
        // it is already granted, the flow goes straight to askBattery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            askNotify.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        } else askBattery()
    }

    /** Einmal nach der Akku-Ausnahme fragen. */
    private fun askBattery() {
        val pm = getSystemService(PowerManager::class.java)
        val prefs = getSharedPreferences("balu", MODE_PRIVATE)
        if (!pm.isIgnoringBatteryOptimizations(packageName) &&
            !prefs.getBoolean("akku_gefragt", false)) {
            // The flag is stored before the settings screen opens, so the request is made at most
            // once, even if that screen fails to start or the user declines.
            prefs.edit().putBoolean("akku_gefragt", true).apply()
            try {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")))
            } catch (_: Exception) {}
        }
    }

    private fun startServer() {
        // Sofort eine kleine Wartemeldung zeigen.
        web.loadDataWithBaseURL(null,
            "<html><body style='margin:0;display:flex;height:100vh;align-items:center;" +
            "justify-content:center;font-family:sans-serif;color:#1a6fe6;background:#eef1f5'>" +
            "Balu-Mail wird gestartet …</body></html>", "text/html", "utf-8", null)
        Balu.ensureServer(this)
        // Den startenden Intent festhalten: onNewIntent ersetzt getIntent, während hier noch gewartet wird.
        val intent = intent
        Thread {
            // The 20-second budget allows about 133 rounds when connects are refused at once (150
            // ms sleep each). It allows about 44 rounds when each connect hits its 300 ms timeout.
            // When the deadline passes, the interface URL is loaded anyway.
            val deadline = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < deadline) {
                // Startfehler des Servers sofort melden.
                Balu.lastError?.let { err ->
                    runOnUiThread {
                        Toast.makeText(this, "Fehler beim Start: $err", Toast.LENGTH_LONG).show()
                    }
                    // Clearing the error after showing it means each start error is shown once
                    // while polling continues.
                    Balu.lastError = null
                }
                // A successful connect only proves that the port accepts connections; the socket
                // is closed immediately.
                try { Socket().use { it.connect(InetSocketAddress("127.0.0.1", PORT), 300) }; break }
                catch (_: Exception) {}
                Thread.sleep(150)
            }
            // Geteilten Anhang/Mailto-Link aus dem startenden Intent mitgeben.
            val shared = shareFrom(intent)
            // Priority: shared files (with an optional mailto built from the share), then a mailto
            // VIEW intent, then the "open" extra, else nothing. For example, share id abc with
            // subject "Hi" gives "&share=abc&mailto=mailto%3A%3Fsubject%3DHi". A share that yields
            // only text has a null id and falls through to the mailto branch.
            val mailto = shared?.second ?: mailtoFrom(intent)
            val open = shared?.first?.let { id ->
                "&share=$id" + (if (mailto != null) "&mailto=${encodeParam(mailto)}" else "")
            } ?: mailto?.let { "&mailto=${encodeParam(it)}" }
                ?: intent?.getStringExtra("open")?.let { "&open=${encodeParam(it)}" } ?: ""
            // The parameters sit in the fragment after '#', so the page reads them and they are
            // not sent in the HTTP request.
            runOnUiThread { web.loadUrl("http://127.0.0.1:$PORT/#t=${Balu.TOKEN}&a=1$open") }
        }.start()
    }

    /**
     * URLEncoder uses form encoding, which writes spaces as '+'. A real '+' has already become
     * %2B, so only spaces change. For example, "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
     */
    private fun encodeParam(s: String): String =
        java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    // --- geteilte Anhänge (ACTION_SEND / ACTION_SEND_MULTIPLE / mailto:) ---

    private fun streamOne(i: Intent): Uri? =
        @Suppress("DEPRECATION") (i.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)

    /**
     * Elements are untyped Parcelables; shareFrom keeps only the Uri ones.
     */
    private fun streamMany(i: Intent): ArrayList<Parcelable>? =
        @Suppress("DEPRECATION") i.getParcelableArrayListExtra(Intent.EXTRA_STREAM)

    /** Geteilte Dateien in das App-Verzeichnis kopieren und einen
     *  mailto-Fallback mit Betreff/Text bauen. */
    private fun shareFrom(i: Intent?): Pair<String?, String?>? {
        if (i == null || (i.action != Intent.ACTION_SEND &&
            i.action != Intent.ACTION_SEND_MULTIPLE)) return null
        // Denselben Intent nur einmal verarbeiten.
        if (i.getBooleanExtra("balu_erledigt", false)) return null
        // The flag is stored on the Intent object itself, so a later call with the same object
        // returns null.
        i.putExtra("balu_erledigt", true)
        // Insertion order is kept, so file indices follow the order of the share, and a URI
        // present in both EXTRA_STREAM and ClipData counts once.
        val uris = LinkedHashSet<Uri>()   // Dubletten (gleiche Datei zweimal) entfernen
        try {
            if (i.action == Intent.ACTION_SEND) streamOne(i)?.let { uris.add(it) }
            else streamMany(i)?.forEach { if (it is Uri) uris.add(it) }
        } catch (_: Exception) {}
        // ClipData als zweiter Weg.
        i.clipData?.let { cd ->
            for (k in 0 until cd.itemCount) cd.getItemAt(k).uri?.let { uris.add(it) }
        }
        // Nur fremde Quellen übernehmen, keine Dateien aus dem eigenen App-Bereich.
        uris.removeAll { isOwnUri(it) }
        var id: String? = null
        if (uris.isNotEmpty()) {
            // Gives 32 hex characters, used both as the directory name and as the share id the
            // page receives.
            id = java.util.UUID.randomUUID().toString().replace("-", "")
            val dir = java.io.File(filesDir, "teilen/$id").apply { mkdirs() }
            val meta = org.json.JSONArray()
            // The index n becomes the stored file name. An item that throws is skipped with a
            // toast, so names can have gaps, such as "0" and "2".
            uris.forEachIndexed { n, uri ->
                var name: String? = null
                var size = -1L
                try {
                    contentResolver.query(uri, arrayOf(
                        android.provider.OpenableColumns.DISPLAY_NAME,
                        android.provider.OpenableColumns.SIZE), null, null, null)?.use { c ->
                        if (c.moveToFirst()) {
                            name = c.getString(0)
                            // An unknown size stays -1, which passes the size limit below, so the
                            // file is copied whatever its real length.
                            size = if (c.isNull(1)) -1L else c.getLong(1)
                        }
                    }
                    // Characters forbidden in file names become '_', so "a/b:c.txt" becomes
                    // "a_b_c.txt".
                    val dn = (name ?: uri.lastPathSegment ?: "Datei")
                        .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                    // MIME zuerst von der Quelle, sonst vom Teilen-Intent.
                    val mime = contentResolver.getType(uri) ?: i.type ?: ""
                    val entry = org.json.JSONObject().put("name", dn).put("mime", mime)
                    // The limit is 26,214,400 bytes. Larger files are listed with too_big and no
                    // "file" key, and nothing is copied.
                    if (size > 25L * 1024 * 1024) entry.put("too_big", true)
                    else {
                        contentResolver.openInputStream(uri)?.use { inp ->
                            java.io.File(dir, "$n").outputStream().use { out -> inp.copyTo(out) }
                        }
                        entry.put("file", "$n")
                    }
                    meta.put(entry)
                } catch (e: Exception) {
                    runOnUiThread { Toast.makeText(this, "„${name ?: uri.lastPathSegment}“ konnte nicht angehängt werden: ${e.message}", Toast.LENGTH_LONG).show() }
                }
            }
            // The index is written even if every item failed, in which case it holds "[]" and the
            // id is still returned.
            java.io.File(dir, "dateien.json").writeText(meta.toString())
        }
        // mailto-Fallback aus EXTRA_EMAIL plus Betreff/Text.
        val q = ArrayList<String>()
        // Recipients are joined with commas before encoding, so ["a@x","b@y"] gives
        // "to=a%40x%2Cb%40y".
        i.getStringArrayExtra(Intent.EXTRA_EMAIL)?.takeIf { it.isNotEmpty() }
            ?.let { q.add("to=" + encodeParam(it.joinToString(","))) }
        i.getStringExtra(Intent.EXTRA_SUBJECT)?.takeIf { it.isNotBlank() }
            ?.let { q.add("subject=" + encodeParam(it)) }
        i.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf { it.isNotBlank() }
            ?.let { q.add("body=" + encodeParam(it)) }
        val mailto = if (q.isNotEmpty()) "mailto:?" + q.joinToString("&") else null
        // Returns null only when there are neither files nor mailto fields; otherwise either half
        // of the pair may be null.
        return if (id != null || mailto != null) id to mailto else null
    }

    /** Zeigt die URI auf eine Datei im eigenen Datenverzeichnis oder einen eigenen Provider? */
    @Suppress("DEPRECATION")
    private fun isOwnUri(uri: Uri): Boolean = when (uri.scheme?.lowercase()) {
        "file" -> try {
            // A file URI without a path counts as the app's own and is dropped. canonicalPath
            // resolves ".." and symlinks before the comparison.
            val f = java.io.File(uri.path ?: return true).canonicalPath
            val base = java.io.File(applicationInfo.dataDir).canonicalPath
            // The separator check keeps a sibling such as "<base>2/f" from matching "<base>".
            f == base || f.startsWith(base + java.io.File.separator)
        } catch (_: Exception) { true }
        "content" -> uri.authority?.substringAfter('@')?.let {
            packageManager.resolveContentProvider(it, 0)?.packageName == packageName
        } ?: true
        else -> false
    }

    /** mailto:-Link inkl. EXTRA_EMAIL/SUBJECT/TEXT aus einem VIEW-Intent holen. */
    private fun mailtoFrom(i: Intent?): String? {
        val data = i?.data ?: return null
        // Only mailto data is handled; any other data, or none, gives null.
        if (data.scheme?.lowercase() != "mailto") return null
        var uri = data.toString()
        val q = ArrayList<String>()
        i.getStringArrayExtra(Intent.EXTRA_EMAIL)?.takeIf { it.isNotEmpty() }
            ?.let { q.add("to=" + encodeParam(it.joinToString(","))) }
        i.getStringArrayExtra(Intent.EXTRA_CC)?.takeIf { it.isNotEmpty() }
            ?.let { q.add("cc=" + encodeParam(it.joinToString(","))) }
        i.getStringArrayExtra(Intent.EXTRA_BCC)?.takeIf { it.isNotEmpty() }
            ?.let { q.add("bcc=" + encodeParam(it.joinToString(","))) }
        i.getStringExtra(Intent.EXTRA_SUBJECT)?.let {
            // Subject and body from extras are added only if the URI lacks them
            // (case-insensitive), while to/cc/bcc are always appended. For example,
            // "mailto:a@x?subject=Hi" with EXTRA_TEXT "Yo" becomes
            // "mailto:a@x?subject=Hi&body=Yo".
            if (!uri.contains("subject=", true)) q.add("subject=" + encodeParam(it))
        }
        i.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let {
            if (!uri.contains("body=", true)) q.add("body=" + encodeParam(it.toString()))
        }
        // Uses '&' if the URI already has a query, otherwise starts one with '?'.
        if (q.isNotEmpty()) uri += (if (uri.contains("?")) "&" else "?") + q.joinToString("&")
        return uri
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls see this one.
        setIntent(intent)
        // Geteilter Anhang → neues Verfassen mit angehängten Dateien
        if (intent.action == Intent.ACTION_SEND ||
            intent.action == Intent.ACTION_SEND_MULTIPLE) {
            // File copying happens off the UI thread; only the JavaScript call is posted back.
            Thread {
                val s = shareFrom(intent) ?: return@Thread
                runOnUiThread {
                    web.evaluateJavascript(
                        "window.bmShare && window.bmShare(${JSONObject.quote(s.first ?: "")}, " +
                        "${JSONObject.quote(s.second ?: "")})", null)
                }
            }.start()
            return
        }
        intent.getStringExtra("open")?.let { spec ->
            val p = spec.split("|")
            // The "open" extra needs at least three '|'-separated parts, and only the first three
            // are passed. With fewer parts the intent is still consumed without a mailto check.
            if (p.size >= 3)
                web.evaluateJavascript("window.bmOpenMail && window.bmOpenMail(" +
                    "${JSONObject.quote(p[0])}, ${JSONObject.quote(p[1])}, ${JSONObject.quote(p[2])})", null)
            return
        }
        val uri = mailtoFrom(intent) ?: return
        web.evaluateJavascript("window.bmMailto && window.bmMailto(${JSONObject.quote(uri)})", null)
    }

    /** Öffentlich sichtbar im Download-Ordner speichern. */
    private fun saveDownload(url: String, disposition: String?, mimetype: String?) {
        Thread {
            try {
                // Only the UTF-8 filename* form is decoded here. For example,
                // "filename*=UTF-8''R%C3%A4.pdf" gives "Rä.pdf". Otherwise URLUtil guesses a name
                // from the URL, the header and the MIME type.
                var name = disposition?.let {
                    Regex("filename\\*=UTF-8''([^;]+)").find(it)?.groupValues?.get(1)?.let { n ->
                        java.net.URLDecoder.decode(n, "UTF-8") }
                } ?: URLUtil.guessFileName(url, disposition, mimetype)
                name = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                val conn = URL(url).openConnection() as HttpURLConnection
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, mimetype ?: "application/octet-stream")
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                // The MediaStore entry is created before any data is fetched and removed again if
                // fetching or writing fails. A null insert or stream throws and ends up in the
                // failure toast below.
                val out = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
                try { conn.inputStream.use { input -> contentResolver.openOutputStream(out)!!.use { input.copyTo(it) } } }
                catch (e: Exception) { contentResolver.delete(out, null, null); throw e }
                runOnUiThread {
                    Toast.makeText(this, "„$name“ wurde in „Downloads“ gespeichert", Toast.LENGTH_LONG).show()
                    // After saving, the file is offered to a viewer with read permission granted;
                    // if no app can open it, nothing happens.
                    try { startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(out, mimetype)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) } catch (_: Exception) {}
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, "Download fehlgeschlagen: ${e.message}", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // The isInitialized check keeps this from touching the WebView before onCreate has
        // assigned it. bmResume lets the page react when the app returns to the foreground.
        if (::web.isInitialized) { web.onResume(); web.evaluateJavascript("window.bmResume && window.bmResume()", null) }
    }
    override fun onPause() { if (::web.isInitialized) web.onPause(); super.onPause() }
    override fun onDestroy() {
        (web.parent as? ViewGroup)?.removeView(web)
        web.destroy(); super.onDestroy()
    }

    companion object {
        private const val PORT = 8025
    }
}
