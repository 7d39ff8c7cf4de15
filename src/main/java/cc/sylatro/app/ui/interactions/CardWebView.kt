package cc.sylatro.app.ui.interactions

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.interact.ActGate
import cc.sylatro.app.interact.CardActionRunner
import cc.sylatro.app.interact.CardActions
import cc.sylatro.app.interact.CardConfirmation
import cc.sylatro.app.interact.CardRules
import cc.sylatro.app.interact.RespondGate
import org.json.JSONObject
import java.io.ByteArrayInputStream

/**
 * The hardened WebView a card renders into. The card HTML is loaded from the reserved [CARD_URL] origin
 * and this view's client serves the bytes for that one URL from a local response, with a
 * Content-Security-Policy header; every other request is blocked and every navigation is cancelled.
 *
 * The host is exposed to JavaScript only so the card can answer: [Bridge.act] runs a gated operation and
 * delivers its result into the card; [Bridge.respond] carries the card's answer.
 */
class CardWebView(
    context: Context,
    private val onRespond: (Any) -> Unit,
    private val onCrash: () -> Unit,
    /** The card's interaction, for [act] to gate the operation. Null = the card cannot call operations. */
    private val interactionId: Long? = null,
) : WebView(context) {

    /** Refuses everything a card could ask of the browser chrome; console messages are swallowed. */
    private class Chrome : WebChromeClient() {
        /**
         * Returning true marks the message handled, so the default handler never logs it.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean = true
        // Popups are never created.
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean = false
        // No capability is granted to a card, so every request is refused immediately.
        override fun onPermissionRequest(request: PermissionRequest) = request.deny()
        /**
         * Denied, and retain is false, so the refusal is not remembered and nothing is granted
         * later.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) = callback.invoke(origin, false, false)
        // Fullscreen needs the host to inflate a custom view, which a card must not get.
        override fun onShowCustomView(view: View?, callback: CustomViewCallback) = callback.onCustomViewHidden()

        // JavaScript's alert/confirm/prompt are cancelled without showing a dialog. before-unload is
        // confirmed rather than cancelled, so leaving the page never waits on a dialog.
        override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
            result.cancel(); return true
        }
        override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
            result.cancel(); return true
        }
        override fun onJsPrompt(view: WebView, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
            result.cancel(); return true
        }
        override fun onJsBeforeUnload(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
            result.confirm(); return true
        }

        /**
         * Null reports the chooser as cancelled.
         */
        override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
            // Resolve it, so the WebView is never left waiting on a picker that will not open.
            cb.onReceiveValue(null); return true
        }
    }

    /** Serves the card page for the reserved URL, blocks every other request and cancels every navigation. */
    private inner class Client : WebViewClient() {
        // A main-frame GET of the reserved card URL is answered with the card page; every other request
        // gets the blocked response.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? = serve(request)
        // URL-only overload: always blocked.
        @Suppress("DEPRECATION")
        override fun shouldInterceptRequest(view: WebView, url: String?): WebResourceResponse? = blocked()
        // Every navigation is cancelled.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean = true

        // pageReady is false from page start until the page has finished, so a confirmation waits for it.
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Reset on every start, so a confirmation requested mid-load waits for this load to
            // finish.
            pageReady = false
        }

        override fun onPageFinished(view: WebView, url: String?) {
            pageReady = true
            // The replay passes the stored values back through `showConfirmation`.
            // `confirmationShown` keeps a later page finish from showing it twice.
            confirmation?.let { showConfirmation(it.answer, it.title, it.message, it.delay) }
        }

        /**
         * A dead renderer is reported through [onCrash]; returning true tells WebView the app handled it,
         * so the app process is not killed along with it.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Only a `CardWebView` reports the crash.
            if (view is CardWebView) view.onCrash()
            return true
        }

        /** Certificate errors always cancel the load. */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) =
            handler.cancel()

        /** A form is never resent. */
        override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) =
            dontResend.sendToTarget()
    }

    /** JavaScript interface, registered under each of [JS_NAMES]. */
    private inner class Bridge {
        /** Starts a gated card action and returns the ref its result will be delivered under. */
        @JavascriptInterface
        fun act(json: String): Int {
            val ref = actGate.nextRef()
            val id = interactionId
            val owner = context.applicationContext as? BridgeApp
            // A ref is drawn even for a refused or released call, so the card always gets a number
            // back. After release, nothing is ever delivered under it.
            if (released) return ref
            if (id == null || owner == null) {
                deliver(ref, CardActions.refused("not_available", "This card can't run actions."))
                return ref
            }
            if (!actGate.start()) {
                deliver(ref, CardActions.refused("rate_limited", "At most 8 actions can run at once on a card.", 429))
                return ref
            }
            // The slot taken by `start()` is freed in the callback before delivery, even if the
            // view was released meanwhile. Without this, a released card would hold its slot.
            CardActionRunner.run(owner, id, json) { result ->
                actGate.finish()
                deliver(ref, result)
            }
            return ref
        }

        @JavascriptInterface
        fun respond(json: String) {
            // Refuse a late arrival or a second response rather than surface it.
            if (!accepting) return
            // A null from the gate means this response is not the one that will be used, so it is
            // dropped silently.
            val answer = gate.offer(json) ?: return
            // The gate fired, so this is the one response that will be used; post to the main thread.
            main.post { if (accepting) onRespond(answer) }
        }
    }

    /** Main-thread handler for work coming from the JavaScript bridge. */
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var released = false
    @Volatile private var accepting = true
    /** Limits the [Bridge.act] calls running at once. */
    private val actGate = ActGate()
    /**
     * Volatile because `retryAnswer` swaps it on the main thread while the bridge reads it on the
     * JavaScript thread. The new gate is set before `accepting`, so a response admitted afterwards
     * offers to it.
     */
    @Volatile private var gate = RespondGate()
    /** Lets the card answer again after a failed response. */
    fun retryAnswer() { gate = RespondGate(); accepting = true }
    /** The card page, handed out once by [serve]. */
    @Volatile private var page: ByteArray? = null
    /** false from onPageStarted until onPageFinished. */
    private var pageReady = false
    /** The confirmation to show once the page is ready. */
    private var confirmation: Confirmation? = null
    /** Ensures a confirmation is shown only once. */
    private var confirmationShown = false

    companion object {
        /** Reserved origin the card page is served from. */
        const val CARD_URL = "https://card.sylatro.invalid/"
        /**
         * Both names are bound to one `Bridge` object, so they share refs, the action gate and the
         * response gate.
         */
        val JS_NAMES = listOf("Sylatro", "Bridget")
        /**
         * The card CSP plus `sandbox allow-scripts`, delivered as a response header. The trailing `;` is
         * trimmed so the appended directive is not an empty token.
         */
        val HEADER_CSP = "default-src 'none'; img-src data:; style-src 'unsafe-inline'; script-src 'unsafe-inline'; base-uri 'none'; form-action 'none'; frame-src 'none'; object-src 'none'"
            .trimEnd().trimEnd(';') + "; sandbox allow-scripts"

        /** Hardened settings: scripts only, no file/content access, no storage, no network, no cache, no zoom. */
        @Suppress("DEPRECATION")
        fun configure(s: WebSettings) {
            s.javaScriptEnabled = true
            s.javaScriptCanOpenWindowsAutomatically = false
            s.setSupportMultipleWindows(false)
            s.allowFileAccess = false
            s.allowContentAccess = false
            s.allowFileAccessFromFileURLs = false
            s.allowUniversalAccessFromFileURLs = false
            s.domStorageEnabled = false
            s.databaseEnabled = false
            s.setGeolocationEnabled(false)
            s.safeBrowsingEnabled = true
            s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Network loads are blocked, and the card URL is answered locally by `serve()`.
            s.blockNetworkLoads = true
            s.blockNetworkImage = true
            // With network images blocked, the only images left are `data:` URLs allowed by the
            // CSP.
            s.loadsImagesAutomatically = true
            s.mediaPlaybackRequiresUserGesture = true
            s.saveFormData = false
            s.cacheMode = WebSettings.LOAD_NO_CACHE
            s.setSupportZoom(false)
            s.builtInZoomControls = false
            s.displayZoomControls = false
        }

        /**
         * A 403 with an empty body, returned for every refused request.
         */
        fun blocked() = WebResourceResponse("text/plain", "utf-8", 403, "Blocked by Sylatro", emptyMap(), ByteArrayInputStream(ByteArray(0)))
    }

    init {
        configure(settings)
        // Cookies off, first- and third-party.
        CookieManager.getInstance().setAcceptCookie(false)
        // `setAcceptCookie` is process-wide on the singleton, so it affects every WebView in the
        // app. Third-party cookies are set per view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
        // The clients are installed before any `load()` can call `loadUrl`, so the first request
        // already goes through `serve()`.
        webViewClient = Client()
        webChromeClient = Chrome()
        // A card has nothing to download: every download is ignored.
        setDownloadListener { _, _, _, _, _ -> }
        // Keep autofill services away from the card and everything inside it.
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        // Disable the long-press/text-selection surface.
        isLongClickable = false
        // Consuming the long press keeps the selection menu from appearing.
        setOnLongClickListener { true }
        isHapticFeedbackEnabled = false
        // No overscroll boundary effect at all.
        overScrollMode = View.OVER_SCROLL_NEVER
        // Both names share the same bridge.
        Bridge().let { bridge -> for (name in JS_NAMES) addJavascriptInterface(bridge, name) }
    }

    /** Answers the main-frame GET of [CARD_URL] with the card page, once; every other request is blocked. */
    private fun serve(request: WebResourceRequest): WebResourceResponse {
        val url = request.url.toString()
        // Subresources and frames are never served.
        if (!request.isForMainFrame) return blocked()
        // The URL is compared as an exact string, so any query or other path is blocked.
        if (request.method != "GET" || url != CARD_URL) return blocked()
        // Each page is handed out once: the bytes are cleared as they are served, so a reload or
        // second GET is blocked. The lock is needed because `shouldInterceptRequest` runs off the
        // main thread.
        val served = synchronized(this) { page.also { page = null } } ?: return blocked()
        // A real GET of the URL -> 200 with the card bytes.
        return WebResourceResponse("text/html", "utf-8", 200, "OK",
            mapOf("Content-Security-Policy" to HEADER_CSP, "Cache-Control" to "no-store"),
            ByteArrayInputStream(served))
    }

    /**
     * `page` must be set before `loadUrl`, or `serve()` finds nothing and blocks the request. A
     * second load replaces the bytes.
     */
    fun load(html: String) {
        page = CardRules.prepare(html).toByteArray(Charsets.UTF_8)
        // The page itself is handed out by serve() when this URL is requested.
        loadUrl(CARD_URL)
    }

    /** Call before navigating or closing. Once called, a late JS bridge callback is ignored. */
    fun stopAccepting() { accepting = false }

    /**
     * `accepting` is cleared even on a repeat call, so no card answer is taken once a confirmation
     * is asked for. Before the page is ready the request is only stored for `onPageFinished` to
     * replay.
     */
    fun showConfirmation(answer: JSONObject?, title: String, message: String, closeAfterMs: Long? = null) {
        accepting = false
        if (confirmationShown) return
        confirmation = Confirmation(answer, title, message, closeAfterMs)
        if (!pageReady) return
        confirmationShown = true
        evaluateJavascript(CardConfirmation.script(answer, title, message, closeAfterMs), null)
    }

    /**
     * Tears down a card WebView that will not be reused: stops pending bridge work and loading, removes
     * the JavaScript interfaces, detaches the view from its parent and destroys it.
     */
    fun release() {
        released = true
        accepting = false
        // Drops queued deliveries and responses, so none reaches a view about to be destroyed.
        main.removeCallbacksAndMessages(null)
        stopLoading()
        for (name in JS_NAMES) removeJavascriptInterface(name)
        webChromeClient = null
        (parent as? ViewGroup)?.removeView(this)
        // The view is detached from its parent before `destroy()`.
        destroy()
    }

    private data class Confirmation(
        val answer: JSONObject?,
        val title: String,
        val message: String,
        val delay: Long?,
    )

    private fun deliver(ref: Int, result: JSONObject) {
        main.post {
            // A delivery can be queued after `release()` cleared the queue, from an action that
            // finished late, so the flag is checked again on the main thread.
            if (released) return@post
            evaluateJavascript(CardActions.deliverScript(ref, result), null)
        }
    }
}
