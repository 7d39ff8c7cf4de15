package cc.sylatro.app.relay

import android.content.Context

import cc.sylatro.app.outbound.Outbound

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wake-only push via Firebase Cloud Messaging.
 *
 * Stays off while no Firebase app id / project id is configured.
 */
object RelayPush {
    /**
     * Written by init and read by token(), possibly on different threads, so the flag is volatile.
     */
    @Volatile private var ready = false

    fun init(ctx: Context) {
        val appId = ""
        val project = ""
        if (appId.isEmpty() || project.isEmpty()) return
        // Any exception while setting up Firebase leaves ready false, so token() then returns
        // null.
        ready = runCatching {
            // The default app is created only if none exists, so calling init again does not
            // initialise it a second time.
            if (FirebaseApp.getApps(ctx).isEmpty()) {
                FirebaseApp.initializeApp(
                    ctx,
                    FirebaseOptions.Builder()
                        .setApplicationId(appId)
                        .setProjectId(project)
                        .setApiKey("")
                        .setGcmSenderId("")
                        .build(),
                )
            }
            true
        }.getOrDefault(false)
        // Disclose the Firebase Cloud Messaging callout to the outbound
        // inspector (the SDK's own egress bypasses OkHttp). It fires only
        // when FCM was actually initialised.
        if (ready) {
            // No response is seen here, so the status is recorded as -1 and the duration as 0.
            Outbound.record(
                "https://fcmregistrations.googleapis.com/", "POST", "firebase-sdk",
                status = -1,
                startedAt = System.currentTimeMillis(),
                durationMs = 0L,
                hint = Outbound.Hint(
                    "Firebase Cloud Messaging (Google)",
                    "Register for push wake-ups from the relay (Firebase SDK)",
                    listOf("push_token", "install_id", "device_info", "app_version"),
                ),
            )
        }
    }

    /** Current FCM token, or null if push is unavailable, fails or times out. */
    suspend fun token(): String? {
        if (!ready) return null
        return runCatching {
            // Caps the wait at 5,000 ms. A timeout yields null rather than throwing.
            withTimeoutOrNull(5_000) {
                // If a listener fires after the timeout, it resumes an already cancelled
                // continuation, and that resume is ignored.
                suspendCancellableCoroutine<String?> { cont ->
                    FirebaseMessaging.getInstance().token
                        .addOnSuccessListener { cont.resume(it) }
                        .addOnFailureListener { cont.resume(null) }
                }
            }
        }.getOrNull()
    }
}
