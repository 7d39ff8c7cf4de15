package cc.sylatro.app.ui.home

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Switch
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.capability.Capability

/** Small actions the owner's screens share: switches, permissions, system screens, links. */
object UiActions {

    private const val TAILSCALE = "com.tailscale.ipn"

    /**
     * Makes a whole row read as a switch to accessibility services, its state read from
     * [checked] each time it is described.
     */
    fun asSwitch(row: View, checked: () -> Boolean) {
        row.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = Switch::class.java.name
                info.isCheckable = true
                info.isChecked = checked()
            }
        }
    }

    /** Flips a capability's switch and writes the owner's change to the audit log. */
    fun setSwitch(app: BridgeApp, cap: Capability, on: Boolean) {
        val key = cap.switchKey ?: return
        app.settings.setOn(key, on)
        app.log.system("audit", "setting",
            app.getString(R.string.home_turned, cap.title, app.getString(if (on) R.string.home_on else R.string.home_off)))
    }

    /** What to ask Android for to use [cap]: its permissions, with coarse location beside fine. */
    fun permissionsFor(cap: Capability): Array<String> {
        val out = LinkedHashSet<String>()
        for (p in cap.permissions) {
            out += p
            if (p == Manifest.permission.ACCESS_FINE_LOCATION) out += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        return out.toTypedArray()
    }

    /** A permission (full or short name, e.g. "CAMERA") as a word for the owner. */
    fun permissionWord(ctx: Context, permission: String): String = ctx.getString(
        when (PermissionBanners.kindOf(permission)) {
            PermissionBanners.Kind.CAMERA -> R.string.perm_word_camera
            PermissionBanners.Kind.MIC -> R.string.perm_word_mic
            PermissionBanners.Kind.LOCATION -> R.string.perm_word_location
            PermissionBanners.Kind.PHOTOS -> R.string.perm_word_photos
        },
    )

    fun openAppDetails(ctx: Context) {
        tryStart(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")))
    }

    fun openAppNotificationSettings(ctx: Context) {
        val opened = tryStart(ctx, Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName))
        if (!opened) openAppDetails(ctx)
    }

    fun openChannelSettings(ctx: Context, channelId: String) {
        val opened = tryStart(ctx, Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId))
        if (!opened) openAppNotificationSettings(ctx)
    }

    fun openPrivacyPolicy(ctx: Context) {
        openUrl(ctx, ctx.getString(R.string.settings_privacy_url))
    }

    /** Opens the Tailscale app, or its store page when it is not installed. */
    fun openTailscale(ctx: Context) {
        val launch = ctx.packageManager.getLaunchIntentForPackage(TAILSCALE)
        if (launch != null && tryStart(ctx, launch)) return
        if (tryStart(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$TAILSCALE")))) return
        openUrl(ctx, "https://play.google.com/store/apps/details?id=$TAILSCALE")
    }

    fun isTailscaleInstalled(ctx: Context): Boolean =
        runCatching { ctx.packageManager.getPackageInfo(TAILSCALE, 0) }.isSuccess

    /** Opens [url] in a browser; false when nothing can open it. */
    fun openUrl(ctx: Context, url: String): Boolean =
        tryStart(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /** Puts [text] on the clipboard under [label]. */
    fun copy(ctx: Context, label: String, text: String) {
        ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /** Starts [intent]; false when no activity handles it. */
    fun tryStart(ctx: Context, intent: Intent): Boolean = try {
        if (ctx !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }

    /** True while Android's battery optimisation may stop the listener in the background. */
    fun batteryOptimised(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) == false
}
