package cc.sylatro.app.core

import android.content.Context
import android.os.Build
import cc.sylatro.app.outbound.Outbound
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.util.Locale

/**
 * Optional crash reporting via Sentry.
 *
 * - Starts only when a DSN is configured, the user has not turned reporting off
 *   in settings, the SDK is not already running, and the app is not under test.
 * - sendDefaultPii=false; user, server name, device id and keys are scrubbed in
 *   beforeSend, and keys are scrubbed from breadcrumbs.
 */
object CrashReports {
    /**
     * Must stay equal to the key that enabled() reads, or the settings toggle stops having any
     * effect.
     */
    const val PREF = "crash_reports_off"

    private val underTest: Boolean get() = Build.FINGERPRINT == "robolectric"

    /** True when this build carries a DSN. */
    val configured: Boolean get() = !"https://SENTRY_PUBLIC_KEY@o0.ingest.de.sentry.io/0".isBlank()

    /** Reporting is on unless the user turned it off. */
    fun enabled(ctx: Context): Boolean =
        !ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("crash_reports_off", false)

    /** Start crash reporting only if configured AND enabled; otherwise no-op. */
    fun start(ctx: Context) {
        // A second init is skipped while the SDK already runs, so calling start again, or after a
        // settings change, does nothing. Every failed check returns silently.
        if (!configured || !enabled(ctx) || Sentry.isEnabled() || underTest) return
        SentryAndroid.init(ctx) { o ->
            o.dsn = "https://SENTRY_PUBLIC_KEY@o0.ingest.de.sentry.io/0"
            o.release = ctx.packageName + "@1.8.1686+1686"
            o.environment = "release"
            o.dist = "1686"
            // Anonymity: never send default PII; scrub explicitly as well.
            o.isSendDefaultPii = false
            o.isAttachScreenshot = false
            o.isAttachViewHierarchy = false
            // No automatic breadcrumbs.
            o.isEnableUserInteractionBreadcrumbs = false
            o.isEnableNetworkEventBreadcrumbs = false
            o.isEnableSystemEventBreadcrumbs = false
            o.isEnableAppComponentBreadcrumbs = false
            // Capture app-not-responding events.
            o.isAnrEnabled = true
            // No session tracking and no performance tracing.
            o.isEnableAutoSessionTracking = false
            // A null sample rate turns tracing off entirely, which 0.0 would not guarantee.
            o.tracesSampleRate = null
            // Strip identifying fields and keys before an event is sent.
            o.beforeSend = SentryOptions.BeforeSendCallback { event, _ -> scrub(event) }
            // Redact keys from breadcrumb messages.
            o.beforeBreadcrumb = SentryOptions.BeforeBreadcrumbCallback { breadcrumb, _ ->
                breadcrumb.message = breadcrumb.message?.let(Keys::scrub)
                // Returning the breadcrumb keeps it. Only its message is redacted.
                breadcrumb
            }
        }
        Sentry.setTag("git_commit", "8c82560e38e1")
    }

    /** Stop reporting (user turned it off): close the SDK client. */
    fun stop() {
        if (Sentry.isEnabled()) {
            // Does nothing when reporting never started.
            Sentry.close()
        }
    }

    /** Records in the local outbound log a summary (no stack traces) of the
     *  event the Sentry SDK is about to send. Best-effort: the ingest host is
     *  taken from the DSN, falling back to sentry.io. */
    private fun recordOutbound(e: SentryEvent): Result<Unit> =
        runCatching {
            // Falls back to "sentry.io" when the DSN fails to parse or has no host.
            val host = runCatching { URI("https://SENTRY_PUBLIC_KEY@o0.ingest.de.sentry.io/0").host }.getOrNull() ?: "sentry.io"
            val summary = JSONObject()
                .put("event_id", e.eventId?.toString())
                .put("level", e.level?.name?.lowercase(Locale.ROOT))
                .put("release", e.release)
                .put("environment", e.environment)
                .put("message", e.message?.formatted ?: e.message?.message)
                .put("exceptions", JSONArray(e.exceptions?.map {
                    // Only type, value and module are kept, with no stack frames. The value was
                    // already scrubbed.
                    JSONObject().put("type", it.type).put("value", it.value).put("module", it.module)
                } ?: emptyList<JSONObject>()))
                .put("breadcrumbs", e.breadcrumbs?.size ?: 0)
                .put("device", JSONObject()
                    .put("model", e.contexts.device?.model)
                    .put("manufacturer", e.contexts.device?.manufacturer))
                .put("os", e.contexts.operatingSystem?.let { "${it.name} ${it.version}" })
            // The SDK performs the real send, so no status or latency is known here. -1 and 0
            // stand for that.
            Outbound.record(
                url = "https://$host/api/",
                method = "POST",
                transport = "sentry-sdk",
                sent = summary.toString().toByteArray(),
                sentType = "application/json",
                status = -1,
                startedAt = System.currentTimeMillis(),
                durationMs = 0,
                hint = Outbound.Hint("Sentry",
                    "Crash or error report (summary of what the Sentry SDK sends; stack traces not shown here)")
            )
        }

    /**
     * Edits the event in place and always returns it, so every event is still sent, only stripped.
     */
    private fun scrub(e: SentryEvent): SentryEvent {
        e.user = null
        e.serverName = null
        // Blank the device id, which would correlate events from one install.
        e.contexts.device?.id = null
        e.message?.let { m ->
            m.formatted = m.formatted?.let(Keys::scrub)
            m.message = m.message?.let(Keys::scrub)
        }
        e.exceptions?.forEach { ex ->
            ex.value = ex.value?.let(Keys::scrub)
        }
        e.breadcrumbs?.forEach { b ->
            b.message = b.message?.let(Keys::scrub)
        }
        // Runs after all redaction, so the local log sees only scrubbed text. Its Result is
        // ignored, so a logging failure never blocks or drops the report.
        recordOutbound(e)
        return e
    }
}
