package cc.sylatro.app.ui.home

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import cc.sylatro.app.R
import com.google.android.material.snackbar.Snackbar

/**
 * Asks Android for runtime permissions on behalf of [fragment] and calls [onResult] once the
 * owner has answered. A permission Android no longer asks for (denied for good) gets a Snackbar
 * that opens the app's settings. Construct it as a field: the launcher must be registered before
 * the fragment is created.
 */
class PermissionAsker(private val fragment: Fragment, private val onResult: () -> Unit) {

    private val launcher = fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val denied = result.filterValues { !it }.keys
        // Denied and no rationale to show: Android will not ask again, only settings can grant it.
        val blocked = denied.firstOrNull { !fragment.shouldShowRequestPermissionRationale(it) }
        val view = fragment.view
        if (blocked != null && view != null) {
            val ctx = fragment.requireContext()
            Snackbar.make(view, ctx.getString(R.string.perm_denied, UiActions.permissionWord(ctx, blocked)), Snackbar.LENGTH_LONG)
                .setAction(R.string.perm_open_settings) { UiActions.openAppDetails(ctx) }
                .show()
        }
        onResult()
    }

    /** Asks for those of [permissions] not yet granted; with none missing it reports at once. */
    fun request(vararg permissions: String) {
        val ctx = fragment.context ?: return
        val missing = permissions.filter { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) onResult() else launcher.launch(missing.toTypedArray())
    }
}
