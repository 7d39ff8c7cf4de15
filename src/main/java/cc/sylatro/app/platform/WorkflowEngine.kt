/*
 * Validates, stores, approves and runs owner-approved phone automations, each made of one trigger
 * and a short list of steps. A definition passes through validate, which checks its shape and
 * derives the scopes it needs plus a digest; propose stores it awaiting the owner, and activate
 * re-checks the digest and scopes before marking it active and scheduling a periodic job. tick
 * evaluates triggers on each pass and launches runOnce in runtime.scope, and runOnce dispatches
 * the steps one by one under a timeout. The locks and active maps are shared between runOnce, tick
 * and pause to keep one run per workflow and to let pause cancel a run in flight.
 */
package cc.sylatro.app.platform

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.BatteryManager
import cc.sylatro.app.AgentBranding
import cc.sylatro.app.api.ApiError
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class WorkflowEngine(private val runtime: AgentPlatform) {
    /**
     * One Mutex per workflow id, created on first run and kept afterwards; runOnce uses tryLock,
     * so a second concurrent run fails with 409 instead of queuing.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()
    /**
     * Maps a workflow id to the coroutine Job currently running it, so pause can cancel it and
     * tick can skip launching a duplicate.
     */
    private val active = ConcurrentHashMap<String, Job>()

    /**
     * Rejects unknown keys at every level through only, and leaves per-field bounds to the text,
     * whole and strings helpers; any failure is an ApiError 422.
     */
    fun validate(b: JSONObject): JSONObject { b.only("name", "trigger", "steps", "ui")
        b.text("name", 120); val t = b.optJSONObject("trigger") ?: throw ApiError(422, "invalid_workflow", "trigger is required")
        val triggerType = t.text("type", 32)
        // Geofence coordinates are checked by hand because optDouble yields NaN for a missing or
        // non-numeric value, so has() and the NaN and range tests together require two real
        // numbers inside latitude and longitude bounds.
        when (triggerType) {"button" -> t.only("type"); "interval" -> { t.only("type", "seconds"); t.whole("seconds", 900, 30, 86400) }
            "geofence" -> { t.only("type", "latitude", "longitude", "radius_m"); val lat=t.optDouble("latitude"); val lon=t.optDouble("longitude"); if (!t.has("latitude") || !t.has("longitude") || lat.isInfinite() || lat.isNaN() || lon.isInfinite() || lon.isNaN() || lat !in -90.0..90.0 || lon !in -180.0..180.0) throw ApiError(422, "invalid_workflow", "Invalid geofence coordinates"); t.whole("radius_m", 200, 100, 10_000) }
            "charging" -> t.only("type"); "application.event", "applet.event" -> runtime.applicationEvents.validate(t)
            else -> throw ApiError(422, "invalid_workflow", "Triggers: button, interval, charging, geofence, applet.event (legacy application.event)") }
        val steps = b.optJSONArray("steps") ?: throw ApiError(422, "invalid_workflow", "steps are required")
        // The 64 KiB limit is measured on the whole serialized definition in bytes, so multi-byte
        // text uses up the budget faster than its character count suggests.
        val bytes = b.toString().toByteArray().size; if (steps.length() !in 1..32 || bytes > 64 * 1024) throw ApiError(422, "invalid_workflow", "Use 1–32 steps, at most 64 KiB")
        // An insertion-ordered set, so repeated step types add a scope once; a geofence trigger
        // with two notice steps and a ring gives workflows, location, interactions, phone.control.
        val scopes = linkedSetOf("workflows")
        if (triggerType == "geofence") scopes += "location"
        if (ApplicationEvents.isAppletEvent(triggerType)) { scopes += "events.read"; if (t.getString("transport") == "notification") scopes += "notifications.read" }
        for (i in 0 until steps.length()) { val s = steps.optJSONObject(i) ?: throw ApiError(422, "invalid_workflow", "Each step must be an object"); s.only("type", "text", "title", "seconds", "destinations")
            when (s.text("type", 32)) {"notice" -> { s.text("title", 120); s.text("text", 4096, ""); scopes += "interactions" }
                "speak" -> { s.text("text", 4096); scopes += "audio.speak" }
                "ring" -> { s.whole("seconds", 10, 1, 30); scopes += "phone.control" }
                "event" -> s.text("text", 120)
                "alert" -> { s.text("text", 1024); runtime.delivery.validateDestinations(s.strings("destinations", 3)); scopes += "alerts" }
                else -> throw ApiError(422, "invalid_workflow", "Steps: notice, speak, ring, event, alert") } }
        // The ui block is optional; when present its template must be one of the three native
        // layouts.
        b.optJSONObject("ui")?.let { u -> u.only("template", "title", "text"); if (u.text("template", 16) !in setOf("button", "status", "help")) throw ApiError(422, "invalid_workflow", "Unknown native template"); u.text("title", 120, ""); u.text("text", 1024, "") }
        // The digest of the submitted body is what propose stores and what activate and runOnce
        // later compare against.
        return JSONObject().put("valid", true).put("required_scopes", JSONArray(scopes.toList())).put("digest", PlatformStore.digest(b)).put("limits", JSONObject().put("max_steps", 32).put("max_run_seconds", 120)).put("scheduling", "Sub-minute intervals require the active listener; Android may defer maintenance jobs") }

    /**
     * Validation runs before the count check, so an invalid definition fails with 422 even when
     * the agent is at its limit.
     */
    fun propose(agent: String, b: JSONObject): JSONObject { val v = validate(b)
        // The cap of eight counts every stored workflow record of the agent, whatever its status.
        if (runtime.store.list(agent, "workflow").size >= 8) throw ApiError(429, "workflow_limit", "At most eight workflow proposals per agent")
        // Starts at status awaiting_owner; nothing runs until activate is called for this record.
        val saved = runtime.store.save(agent, "workflow", JSONObject().put("definition", b).put("digest", v.getString("digest")).put("required_scopes", v.getJSONArray("required_scopes")).put("status", "awaiting_owner").put("revision", 1).put("identity", AgentBranding.json(runtime.getAgent(agent))))
        runtime.store.emit(agent, "workflow.proposed", saved.getString("id")); PlatformNotifications.show(runtime.app, saved); runtime.changed(); return saved }

    /**
     * Holds the store lock for the whole check-and-save and returns silently for an unknown id.
     * The definition is re-validated and its digest recomputed, so a record edited after proposal
     * fails with 409. Every required scope is authorized before the state check. A fresh
     * event_generation makes runOnce reject any run that read the workflow before this approval,
     * and next_at one second ahead lets an interval trigger fire on the next tick.
     */
    fun activate(id: String) { synchronized(runtime.store) { val r = runtime.store.find(id, null, "workflow") ?: return; validate(r.getJSONObject("definition")); if (r.getString("digest") != PlatformStore.digest(r.getJSONObject("definition"))) throw ApiError(409, "workflow_changed", "Workflow changed"); r.strings("required_scopes").forEach { runtime.authorize(r.getString("agent_id"), it) }; if (r.optString("status") !in setOf("awaiting_owner", "paused", "blocked")) throw ApiError(409, "workflow_state", "Workflow cannot be activated"); runtime.store.save(r.getString("agent_id"), "workflow", r.put("event_generation", UUID.randomUUID().toString()).put("status", "active").put("approved_digest", r.getString("digest")).put("next_at", System.currentTimeMillis() + 1000)); schedule(); runtime.changed() } }
    /**
     * Cancels the running job, then marks queued outbox entries that carry an applet event for
     * this workflow as cancelled, scanning at most 1000 entries. Setting status paused also keeps
     * runOnce's failure handler from marking the workflow blocked.
     */
    fun pause(agent: String, id: String): JSONObject { synchronized(runtime.store) { val workflow = runtime.store.require(id, agent, "workflow"); active[id]?.cancel(); runtime.store.list(agent, "outbox", 1000).filter { it.optString("status") == "queued" && ApplicationEvents.isAppletEvent(it.optJSONObject("payload")?.optString("type")) && it.optJSONObject("payload")?.optString("resource_id") == id }.forEach { runtime.store.save(agent, "outbox", it.put("status", "cancelled")) }; return runtime.store.save(agent,"workflow",workflow.put("status","paused")).also { runtime.store.emit(agent,"workflow.paused",id); runtime.changed() } } }

    /**
     * Only active workflows are paused, each through pause, so their running jobs and queued
     * applet events are cancelled too.
     */
    fun pauseAgent(agent: String) = runtime.store.list(agent, "workflow").filter { it.optString("status") == "active" }.forEach { pause(agent, it.getString("id")) }

    /**
     * A fixed job id means each call replaces the same persisted periodic job instead of adding
     * another; fifteen minutes is the shortest period JobScheduler allows.
     */
    private fun schedule() { runtime.app.getSystemService(JobScheduler::class.java).schedule(JobInfo.Builder(8702, ComponentName(runtime.app, WorkflowJobService::class.java)).setPersisted(true).setPeriodic(15 * 60_000L).build()) }
    // Checks every active non-applet workflow and launches a run when its trigger fires.
    suspend fun tick() {
        // The sticky battery broadcast is read with a null receiver; a nonzero EXTRA_PLUGGED means
        // some power source is attached.
        val battery = runtime.app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)); val charging = battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        // Applet-event workflows are skipped because they run from events, not ticks. Interval
        // fires once next_at has passed, and charging fires only on the change from not charging
        // to charging. Geofence checks the location at most once a minute and fires only on entry:
        // with radius_m 200 and a measured distance of 150 the phone is inside, and it fires only
        // if last_inside was false. A failed authorization or location read counts as not due and
        // leaves last_inside unchanged.
        runtime.store.list(null, "workflow").filter { it.optString("status") == "active" }.forEach { workflow -> val id=workflow.getString("id"); val trigger=workflow.getJSONObject("definition").getJSONObject("trigger"); if (ApplicationEvents.isAppletEvent(trigger.optString("type"))) return@forEach; val now=System.currentTimeMillis(); val prev=workflow.optBoolean("last_charging"); val due=when(trigger.getString("type")){ "interval"->workflow.optLong("next_at")<=now; "charging"->charging&&!prev; "geofence"->{ if(now-workflow.optLong("last_location_check")<60_000) false else { workflow.put("last_location_check", now); val fix=runCatching { runtime.authorize(workflow.getString("agent_id"),"location"); runtime.tools.read(workflow.getString("agent_id"),"location.fix",JSONObject()) }.getOrNull(); if (fix!=null) { val result=FloatArray(1); Location.distanceBetween(trigger.getDouble("latitude"),trigger.getDouble("longitude"),fix.getDouble("latitude"),fix.getDouble("longitude"),result); val inside=result[0]<=trigger.getInt("radius_m"); val enter=inside&&!workflow.optBoolean("last_inside"); workflow.put("last_inside",inside); enter }else false } }; else->false }
            // Saved on every pass, due or not, so last_charging and last_location_check carry over
            // to the next tick.
            workflow.put("last_charging",charging); runtime.store.save(workflow.getString("agent_id"),"workflow",workflow)
            // Errors from the launched run are swallowed here; runOnce has already recorded them
            // on the execution and workflow.
            if(due){ val e=active[id]; if(e==null||!e.isActive)active[id]=runtime.scope.launch { runCatching { runOnce(workflow.getString("agent_id"),id) } } } }
    }

    suspend fun runOnce(agent: String, id: String, eventId: String? = null): JSONObject {
        val lock=locks.getOrPut(id){Mutex()}
        if(!lock.tryLock()) throw ApiError(409,"workflow_busy","Workflow already running")
        // Registers the calling coroutine's Job so pause can cancel this run.
        currentCoroutineContext()[Job]?.also{active[id]=it}
        var execution:JSONObject?=null
        try {
            val workflow=runtime.store.require(id,agent,"workflow")
            // Runs only when the stored digest still equals the one the owner approved.
            if(workflow.optString("status")!="active" || workflow.optString("approved_digest")!=workflow.optString("digest")) throw ApiError(403,"workflow_not_active","Activate this exact workflow on the phone")
            val scopes=workflow.strings("required_scopes").also{it.forEach{scope->runtime.authorize(agent,scope)}}
            val definition=workflow.getJSONObject("definition")
            val trigger=definition.getJSONObject("trigger")
            // Applet-triggered workflows run only for the event id last recorded on the workflow.
            if(ApplicationEvents.isAppletEvent(trigger.optString("type"))){runtime.applicationEvents.permitted(agent,trigger); if(eventId==null || eventId!=workflow.optString("last_event_id")) throw ApiError(409,"event_required","This workflow requires a matching applet event")}
            // Re-reads the workflow under the store lock so a pause or reapproval made since the
            // first read stops the run before an execution record exists.
            synchronized(runtime.store){
                val current=runtime.store.require(id,agent,"workflow")
                if(current.optString("status")!="active" || current.optString("event_generation")!=workflow.optString("event_generation")) throw ApiError(409,"workflow_paused","Workflow paused or reapproved")
                execution=runtime.store.save(agent,"execution",JSONObject().put("workflow_id",id).put("status","running").put("step",0).put("event_id",eventId))
                // next_at moves forward from this run: seconds 60 gives now plus 60000 ms, and
                // triggers without seconds use 900.
                workflow.put("last_run",System.currentTimeMillis()).put("next_at",System.currentTimeMillis()+trigger.optInt("seconds",900)*1000L)
                runtime.store.save(agent,"workflow",workflow)
            }
            try {
                // The whole run is bounded at 120 seconds; before each step the scopes, applet
                // permission and active status are checked again, so revoking a permission or
                // pausing stops the run before its next step.
                withTimeout(120_000){
                    val steps=definition.getJSONArray("steps")
                    for(index in 0 until steps.length()){
                        scopes.forEach{runtime.authorize(agent,it)}
                        if(ApplicationEvents.isAppletEvent(trigger.optString("type"))) runtime.applicationEvents.permitted(agent,trigger)
                        if(runtime.store.require(id,agent).optString("status")!="active") throw CancellationException("Workflow paused")
                        val step=steps.getJSONObject(index)
                        // The dispatching status is written before the step and replaced
                        // afterwards, so an execution left in dispatching names the step whose
                        // effect is unknown.
                        runtime.store.save(agent,"execution",execution!!.put("step",index).put("status","dispatching"))
                        when(step.getString("type")){
                            "notice"->runtime.interaction(agent,JSONObject().put("kind","notice").put("title",step.getString("title")).put("text",step.optString("text")))
                            "speak"->runtime.tools.action(agent,JSONObject().put("type","speak").put("text",step.getString("text")))
                            "ring"->runtime.tools.action(agent,JSONObject().put("type","ring").put("duration_seconds",step.optInt("seconds",10)))
                            "event"->runtime.store.emit(agent,"workflow.signal",id)
                            "alert"->runtime.delivery.trigger(agent,JSONObject().put("destinations",step.getJSONArray("destinations")).put("text",step.getString("text")))
                        }
                        runtime.store.save(agent,"execution",execution!!.put("step",index+1).put("status","running"))
                    }
                }
                runtime.store.save(agent,"execution",execution!!.put("status","completed"))
                runtime.store.emit(agent,"workflow.completed",id)
                return JSONObject().put("execution_id",execution!!.getString("id")).put("status","completed")
            } catch(failure:Exception){
                // A run interrupted after dispatch began has an unknown outcome and blocks the workflow unless it was paused.
                execution?.also{runtime.store.save(agent,"execution",it.put("status","unknown_outcome"))}
                // Errors thrown before the execution record exists propagate earlier without
                // reaching here. The store lock keeps this read-then-save from racing pause, and
                // the reason is the ApiError code or a generic one.
                synchronized(runtime.store){
                    val current=runtime.store.require(id,agent,"workflow")
                    if(current.optString("status")!="paused") runtime.store.save(agent,"workflow",current.put("status","blocked").put("blocked_reason",if(failure is ApiError) failure.code else "interrupted_review_execution"))
                }
                throw failure
            }
        } finally {
            // The two-argument remove clears the entry only if it still holds this Job. The lock
            // is always released, execution and outbox history are trimmed to their newest
            // finished records with trim errors ignored, and listeners are notified.
            currentCoroutineContext()[Job]?.also{active.remove(id,it)}; lock.unlock(); runCatching { runtime.store.trimFinished(agent,"execution",HISTORY_KEEP,setOf("completed","unknown_outcome","failed","cancelled")); runtime.store.trimFinished(agent,"outbox",HISTORY_KEEP,setOf("acknowledged","delivered","failed","cancelled","expired")) }; runtime.changed()
        }
    }
    /**
     * Number of finished execution and outbox records each agent keeps after a run.
     */
    companion object { const val HISTORY_KEEP = 200 }
}
