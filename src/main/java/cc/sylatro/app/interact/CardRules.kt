package cc.sylatro.app.interact

import org.json.JSONObject
import org.json.JSONTokener

/**
 * The rules for interactive cards: html acceptance, the page the html is
 * loaded in, and parsing of respond/act bodies.
 *
 * The card html is not trusted. It is loaded under a strict CSP with network,
 * worker and frame APIs removed, and the only bridge calls it can reach are
 * Sylatro.respond and Sylatro.act.
 */
object CardRules {

    /** Largest accepted card html. */
    const val HTML_MAX_BYTES = 256 * 1024
    /** Largest accepted respond/act body. */
    const val RESPOND_MAX_BYTES = 16 * 1024

    /** The Content-Security-Policy every card page is loaded with. */
    const val CSP =
        "default-src 'none'; img-src data:; style-src 'unsafe-inline'; script-src 'unsafe-inline'; " +
        "base-uri 'none'; form-action 'none'; frame-src 'none'; object-src 'none'"

    /**
     * Each entry is one directive of CSP, spelled exactly as it appears there.
     */
    val CSP_REQUIRED = listOf(
        "default-src 'none'",
        "img-src data:",
        "style-src 'unsafe-inline'",
        "script-src 'unsafe-inline'",
    )

    /** data: URIs other than images (SVG can script too). */
    private val FORBIDDEN_DATA = listOf(
        "data:text/html", "data:image/svg", "data:application/",
        "data:text/xml", "data:text/javascript", "data:text/ecmascript",
        "data:multipart/",
    )

    /** Tags that open another browsing context or change the base URL. */
    private val FORBIDDEN_TAGS = listOf(
        "<iframe", "<frame", "<object", "<embed", "<portal", "<base", "<applet",
    )

    /**
     * Returns Nothing, so it can end an elvis expression or a let block.
     */
    private fun bad(message: String): Nothing =
        throw InteractionError("invalid_parameter", message)

    /** Accepted html passes through unchanged, whitespace included. */
    fun checkHtml(v: Any?): String {
        // A null or non-string value is refused the same way as a missing one.
        val text = v as? String ?: bad("html is required for kind html (a string, up to 256 KB).")
        // UTF-8 never takes fewer bytes than a string has chars, so the length test refuses
        // oversized input before anything is encoded.
        if (text.length > HTML_MAX_BYTES ||
            text.toByteArray(Charsets.UTF_8).size > HTML_MAX_BYTES
        ) {
            throw InteractionError("payload_too_large", "html is limited to 256 KB.")
        }
        if (text.isBlank()) bad("html is required for kind html.")
        // The patterns are tested on a normalized copy; the caller gets the html exactly as sent.
        val flat = normalize(text)
        FORBIDDEN_DATA.firstOrNull { flat.contains(it) }?.let {
            bad("html may only embed data:image/* pictures (png, jpeg, gif, webp); $it… is refused.")
        }
        FORBIDDEN_TAGS.firstOrNull { flat.contains(it) }?.let {
            bad("html may not use $it> (cards are one page with no frames).")
        }
        return text
    }

    /**
     * The html lowercased, entity-decoded and stripped of whitespace and
     * control characters, for the pattern checks.
     */
    fun normalize(html: String): String {
        // Decode numeric character references and the few named entities that
        // could spell out a scheme or a tag.
        var decoded = html.lowercase()
        // Example: "&#x3A;" or "&#x0003a" becomes ":". References outside 1..0xFFFF decode to
        // nothing, and the semicolon is optional.
        decoded = Regex("""&#x0*([0-9a-f]{1,6});?""").replace(decoded) { match ->
            match.groupValues[1].toInt(16).takeIf { it in 1..0xFFFF }?.toChar()?.toString() ?: ""
        }
        // Seven digits always fit in an Int. Example: "&#58;" becomes ":".
        decoded = Regex("""&#0*([0-9]{1,7});?""").replace(decoded) { match ->
            match.groupValues[1].toInt().takeIf { it in 1..0xFFFF }?.toChar()?.toString() ?: ""
        }
        // The input is already lowercased, so "&Colon;" matches here too.
        decoded = decoded
            .replace("&colon;", ":")
            .replace("&sol;", "/")
            .replace("&newline;", "")
            .replace("&tab;", "")
        // Drop whitespace and control characters so they cannot split a pattern.
        return decoded.filter { !it.isWhitespace() && !it.isISOControl() }
    }

    /**
     * The html made ready to load: the CSP and the guard scripts come first in
     * the document, and any http-equiv in the card html is renamed.
     */
    fun prepare(html: String): String {
        // The meta CSP only covers content after it, so it and both scripts come before any card
        // markup and run before card scripts.
        val head =
            "<!DOCTYPE html><html><head>" +
            "<meta http-equiv=\"Content-Security-Policy\" content=\"$CSP\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<script>$GUARD</script>" +
            "<script>$RESPOND_SHIM</script>" +
            "</head>"
        // Matches anywhere, text included, so the card html cannot add an http-equiv directive of
        // its own.
        val disarmed = html.replace(Regex("http-equiv", RegexOption.IGNORE_CASE), "data-blocked-equiv")
        return "$head$disarmed"
    }

    /** Removes network, worker and frame-content APIs before the card's scripts run; the CSP backs it up. */
    const val GUARD =
        "(function(){var w=window;" +
        "['RTCPeerConnection','webkitRTCPeerConnection','RTCDataChannel'," +
        "'RTCSessionDescription','RTCIceCandidate','RTCRtpSender','RTCRtpReceiver'," +
        "'WebSocket','WebTransport','EventSource','XMLHttpRequest','fetch','Worker'," +
        "'SharedWorker','BroadcastChannel'].forEach(function(k){try{Object.defineProperty(w,k,{value:undefined,writable:false,configurable:false})}catch(e){}});" +
        "['HTMLIFrameElement','HTMLFrameElement','HTMLObjectElement','HTMLEmbedElement'].forEach(function(t){var P=w[t]&&w[t].prototype;if(!P)return;['contentWindow','contentDocument'].forEach(function(k){try{Object.defineProperty(P,k,{get:function(){return null},configurable:false})}catch(e){}})});" +
        "try{if(navigator.serviceWorker)Object.defineProperty(navigator,'serviceWorker',{value:undefined,configurable:false})}catch(e){}" +
        "try{if(navigator.sendBeacon)Object.defineProperty(Navigator.prototype,'sendBeacon',{value:function(){return false},configurable:false})}catch(e){}" +
        "})();"

    /** Frozen before any card script; replacing either public name is a no-op. */
    const val RESPOND_SHIM =
        "(function(){var w=window," +
        "n=w.Sylatro||w.Bridget;" +
        "if(!n||typeof n.respond!=='function')return;" +
        "var p={},bad=function(){return Promise.resolve({ok:false,status:400,error:'invalid_parameter',body:null,ref:0})};" +
        "try{Object.defineProperty(w,'__sylatroActed',{value:function(r){var f=r&&p[r.ref];if(f){delete p[r.ref];f(r)}},writable:false,configurable:false})}catch(e){}" +
        "var b={respond:function(v){var s=v;if(typeof v!=='string'){if(v===undefined)return;try{s=JSON.stringify(v)}catch(e){return}if(typeof s!=='string')return}n.respond(s)},act:function(v){if(typeof n.act!=='function')return bad();var s=v;if(typeof v!=='string'){try{s=JSON.stringify(v)}catch(e){return bad()}if(typeof s!=='string')return bad()}var ref=n.act(s);return new Promise(function(res){p[ref]=res})}};" +
        "['Sylatro','Bridget'].forEach(function(k){try{Object.defineProperty(w,k,{value:b,writable:false,configurable:false})}catch(e){try{w[k]=b}catch(e2){}}})" +
        "})();"

    /**
     * One JSON value with nothing after it, size- and depth-bounded.
     * Null means the body is missing or malformed.
     */
    fun parseRespond(json: String?): Any? {
        // Measured in UTF-8 bytes; the char count is a cheap pre-check, because it can never
        // exceed the byte count.
        if (json == null || json.length > RESPOND_MAX_BYTES ||
            json.toByteArray(Charsets.UTF_8).size > RESPOND_MAX_BYTES
        ) {
            return null
        }
        val trimmed = json.trim()
        // The depth scan runs before JSONTokener, so deep nesting is refused without the parser
        // recursing into it.
        if (trimmed.isEmpty() || depth(trimmed) > RESPOND_MAX_DEPTH) return null
        return try {
            val tokener = JSONTokener(trimmed)
            val value = tokener.nextValue()
            if (tokener.nextClean() != '\u0000') return null
            // JSONTokener accepts bare words as strings; a body must be strict JSON.
            if (value is String && trimmed[0] != '"') return null
            // A bare word reaching here is a top-level one; depth rejects any word outside
            // JSON_WORDS.
            if (value is Boolean && trimmed != "true" && trimmed != "false") return null
            if (value == JSONObject.NULL && trimmed != "null") return null
            value
        } catch (e: Exception) {
            // Any parse failure is treated as a malformed body.
            null
        }
    }

    const val RESPOND_MAX_DEPTH = 64
    /**
     * The bare words JSON allows outside strings.
     */
    private val JSON_WORDS = setOf("true", "false", "null")
    /** A JSON number such as -1.5e3, whole. */
    private val JSON_NUMBER = Regex("""-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?""")

    /**
     * Nesting depth of a JSON body, or Int.MAX_VALUE if it holds a bare word
     * or a character outside strings that JSON does not allow.
     */
    fun depth(s: String): Int {
        // Example: "[{\"a\":[1]}]" gives 3. Unbalanced closers can make depth negative; only the
        // peak is returned.
        var depth = 0
        var maxDepth = 0
        var inString = false
        var escaped = false
        val word = StringBuilder()
        fun wordOk(): Boolean {
            val ok = word.isEmpty() || word.toString() in JSON_WORDS || JSON_NUMBER.matches(word)
            word.clear()
            return ok
        }
        for (c in s) {
            // String contents are skipped; an escaped quote does not end the string.
            if (inString) {
                when {
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> inString = false
                }
                continue
            }
            when {
                // Letters, digits and number signs are collected and the token is judged at the
                // next other character.
                c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '-' || c == '+' || c == '.' ->
                    word.append(c)
                else -> {
                    if (!wordOk()) return Int.MAX_VALUE
                    when (c) {
                        '"' -> inString = true
                        '[', '{' -> {
                            depth++
                            if (depth > maxDepth) maxDepth = depth
                        }
                        ']', '}' -> depth--
                        ',', ':', '-', '+', '.', ' ', '\t', '\n', '\r' -> {}
                        else -> if (c !in '0'..':') return Int.MAX_VALUE
                    }
                }
            }
        }
        // A word at the very end, as in "true", is only checked here.
        return if (!wordOk()) Int.MAX_VALUE else maxDepth
    }
}
