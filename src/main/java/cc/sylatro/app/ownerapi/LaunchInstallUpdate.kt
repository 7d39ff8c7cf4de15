package cc.sylatro.app.ownerapi

import android.content.Intent

import org.json.JSONObject

/** Opens the owner setup screen so the owner can confirm installing a downloaded update. */
private fun launchInstallUpdate(actions: OwnerActions, agent: String, json: JSONObject) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context; getString throws
    // JSONException when job_id is absent.
    actions.app.startActivity(
        Intent(actions.app, OwnerSetupActivity::class.java)
            .putExtra("target", "install_update")
            .putExtra("agent_id", agent)
            .putExtra("job_id", json.getString("job_id"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
