package cc.sylatro.app.interact

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.core.Agent
import cc.sylatro.app.log.LogEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The app-side bridge from a tapped card to the data modules. It matches the
 * card's call against the installed endpoints and hands it to
 * [ApiServer.dispatch]. Refused calls are audited; the action itself is recorded
 * as an interaction event (see [execute]).
 */
object CardActionRunner {
    @Volatile private var cached: Pair<BridgeService, ApiServer>? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A dispatch router bound to the running service, rebuilt when the service
     * changes. Null when Sylatro is off.
     */
    private fun api(): ApiServer? {
        val svc = BridgeService.running ?: return null
        // Fast path without the lock; the identity check means a restarted service gets a new
        // router.
        cached?.let { if (it.first === svc) return it.second }
        synchronized(this) {
            // Checked again under the lock so callers racing on a new service build only one
            // router.
            cached?.let { if (it.first === svc) return it.second }
            val api = ApiServer(svc, emptyList(), (svc.application as BridgeApp).settings.port)
            api.prepareRelay()
            cached = svc to api
            return api
        }
    }

    /**
     * Execute a card's action. Always ends in a [done] call with a JSON
     * payload — never throws — so the card that tapped is released no matter what.
     */
    fun run(app: BridgeApp, interactionId: Long, json: String, done: (JSONObject) -> Unit) {
        scope.launch {
            val result = try {
                execute(app, interactionId, json)
            } catch (t: Throwable) {
                // Anything we didn't anticipate still resolves the card with a
                // rendered error rather than leaving it awaiting forever.
                app.log.system(
                    "diagnostic", "crash",
                    "Card action failed: ${t.javaClass.simpleName} at ${t.stackTrace.firstOrNull()}",
                    "error",
                )
                CardActions.refused("internal_error", "Sylatro hit a bug running this action.", 500)
            }
            // This runs on an IO dispatcher thread, not the caller's thread.
            done(result)
        }
    }

    private suspend fun execute(app: BridgeApp, interactionId: Long, json: String): JSONObject {
        val stored = app.interactions.get(interactionId)
            ?: return CardActions.refused("not_found", "This card is gone.", 404)
        // The agent that sent the card may have been removed since it was delivered.
        val agent = app.agents.get(stored.agentId)
            ?: return CardActions.refused(
                "unauthorized",
                "The agent that sent this card was removed.", 401)
        // Declared outside the try so a parse refusal still records the event, with a null action.
        var action: CardActions.Call? = null
        // Cards go through the same route as any other call, attributed as
        // "card:<id>" in the audit log.
        val result = try {
            action = CardActions.parse(json)
            call(app, agent, action, source = "card:$interactionId", via = "card",
                extra = JSONObject().put("interaction_id", interactionId),
                what = "card action")
        } catch (e: CardActions.Refused) {
            // Falls back to the code when the refusal carries no message.
            CardActions.refused(e.code, e.message ?: e.code,
                if (e.code == "not_found") 404 else 400)
        }
        // Recorded for refusals as well as successes; any other throw skips it and ends in run's
        // catch instead.
        app.interactions.event(agent.id, "action.executed",
            CardActions.event(interactionId, action, result))
        return result
    }

    /**
     * The shared external-call route: matches [c] against the installed modules'
     * endpoints and dispatches it through the running service's [ApiServer].
     * [source] is the audit attribution; [c]'s method and path are what gets
     * matched. Refusals are audited and rethrown; the caller renders its own
     * user-facing text.
     */
    suspend fun call(
        app: BridgeApp, agent: Agent, c: CardActions.Call, source: String,
        via: String, extra: JSONObject, what: String,
    ): JSONObject {
        return try {
            val (spec, pathVars) = CardActions.match(app.registry.modules
                .flatMap { it.endpoints }, c)
            val api = api() ?: throw CardActions.Refused("service_start_blocked",
                "Sylatro is off, so ${what}s can't run.")
            val outcome = api.dispatch(spec, agent, source, queries = c.query, pathParams = pathVars,
                body = c.body, idempotencyKey = null, via = via)
            CardActions.result(outcome.status, outcome.contentType, outcome.bytes)
        } catch (e: CardActions.Refused) {
            app.log.append(LogEntry(
                ts = System.currentTimeMillis(), channel = "audit", level = "warn",
                kind = "request", agentId = agent.id, agent = agent.name,
                sourceIp = source, method = c.method, endpoint = c.path, result = e.code,
                message = "${agent.name}'s $what was refused: ${e.message}".take(300),
                data = JSONObject(extra.toString()).put("via", via),
            ))
            // Rethrown after auditing so the caller can still pick its own status and user-facing
            // text.
            throw e
        }
    }
}
