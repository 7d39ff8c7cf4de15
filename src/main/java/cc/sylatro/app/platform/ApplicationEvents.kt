/*
 * Turns applet and legacy application events into one normalized record and runs the matching
 * workflow once per accepted event. Webhook calls enter through receive, and posted notifications
 * enter through notification. Notification work is capped by a 16-slot semaphore and runs in a
 * launched coroutine that calls ingest for every active workflow whose trigger names that package.
 * ingest holds a per-workflow mutex while it re-checks approval, deduplicates against stored
 * receipts and applies the per-device cooldown. It then saves the workflow and emits the event in
 * one transaction before dispatching. events and visible later redact event data whose approval
 * generation no longer matches the workflow.
 */
package cc.sylatro.app.platform

import android.app.KeyguardManager
import cc.sylatro.app.api.ApiError
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Applet events from webhooks and notifications share one normalizer, persistent
 * deduplication, per-device cooldowns, backpressure when notification slots run out,
 * and one serialized queue per workflow.
 */
internal class ApplicationEvents(private val runtime: AgentPlatform) {
  /**
   * Caps concurrent notification coroutines at 16; a slot is taken without suspending and is
   * released only in the launched coroutine's finally block.
   */
  private val notificationSlots = Semaphore(16)
  /**
   * Set by the first notification dropped for lack of a slot, so backpressure events go out once
   * per overflow burst rather than once per dropped notification.
   */
  private val overflowReported = AtomicBoolean()
  /**
   * One Mutex per workflow id, created on first use, so intake for a single workflow is serialized
   * while different workflows proceed in parallel.
   */
  private val locks = ConcurrentHashMap<String, Mutex>()

  companion object {
    // Both the current type and the legacy one are treated as applet events everywhere in this
    // class.
    fun isAppletEvent(type: String?) = type == "applet.event" || type == "application.event"
    // Prefers applet_id and falls back to application_id; getString throws when the chosen key is
    // absent.
    fun appletId(trigger: JSONObject): String = trigger.getString(
      if (trigger.has("applet_id")) "applet_id" else "application_id"
    )

    /** Keeps only the 256 most recent entries, ordered by their "at" timestamp. */
    private fun trim(values: JSONObject) {
      // Keys whose entry lacks "at" sort as 0 and are dropped first. With 300 entries, the 44
      // oldest are removed.
      values.keys().asSequence().toList()
        .sortedBy { values.optJSONObject(it)?.optLong("at") ?: 0L }
        .dropLast(256)
        .forEach(values::remove)
    }

    /** Builds the normalized event record from a raw payload. */
    fun normalize(
      trigger: JSONObject,
      input: JSONObject,
      hostDevice: String,
      externalId: String,
      now: Long
    ): JSONObject {
      // A mapping entry replaces the field name with a dotted path, so {"title":"alert.head"}
      // reads input.alert.head. A missing step anywhere yields null and so the fallback. The
      // length limit applies to the scalar's string form.
      fun value(name: String, max: Int, fallback: String = ""): String {
        var current: Any? = input
        val path = trigger.optJSONObject("mapping")?.optString(name).orEmpty().ifEmpty { name }
        path.split('.').forEach { key -> current = (current as? JSONObject)?.opt(key) }
        if (current == null || current == JSONObject.NULL) return fallback
        if (current !is String && current !is Number && current !is Boolean) {
          throw ApiError(422, "invalid_event", "$name must map to a scalar")
        }
        if (current.toString().length > max) {
          throw ApiError(422, "invalid_event", "$name exceeds $max characters")
        }
        return current.toString()
      }
      val title = value("title", 512)
      val text = value("text", 4096)
      val adapter = trigger.optString("adapter", "generic")
      // Only the tapo adapter ignores the mapped type and classifies by text prefix. For example,
      // "Motion was detected at Door" becomes motion.detected, and the person check runs first.
      val notificationType = when {
        adapter != "tapo" -> value("type", 80, "device.event")
        Regex("^Person was detected at ", RegexOption.IGNORE_CASE).containsMatchIn(text) -> "person.detected"
        Regex("^Motion was detected at ", RegexOption.IGNORE_CASE).containsMatchIn(text) -> "motion.detected"
        else -> "notification.received"
      }
      // An empty value means now. With now = 1_000_000, any value outside 1..1_300_000 is
      // rejected; the throw inside require's lambda surfaces as an ApiError.
      val rawTime = value("occurred_at", 32)
      val occurredAt = if (rawTime.isEmpty()) now
      else rawTime.toLongOrNull() ?: throw ApiError(
        422, "invalid_event", "occurred_at must be Unix milliseconds"
      )
      require(occurredAt in 1..(now + 5 * 60_000)) {
        throw ApiError(422, "invalid_event", "occurred_at must be Unix milliseconds, at most five minutes ahead")
      }
      // Only the exact "applet.event" type gets the applet schema and applet_id key; the legacy
      // type keeps the application names.
      val applet = trigger.optString("type") == "applet.event"
      // The device id defaults to a digest of the title for notification sources, so notifications
      // sharing a title share one cooldown. Otherwise it defaults to source_id, and the device
      // name defaults to the title.
      return JSONObject()
        .put("schema", if (applet) "cc.sylatro.applet-event" else "cc.sylatro.application-event")
        .put("version", 1).put("id", UUID.randomUUID().toString())
        .put(if (applet) "applet_id" else "application_id", appletId(trigger)).put("type", notificationType).put("occurred_at", occurredAt)
        .put("received_at", now).put("host_device_id", hostDevice)
        .put("source", JSONObject()
          .put("id", trigger.getString("source_id"))
          .put("transport", trigger.getString("transport"))
          .put("adapter", adapter).put("event_id", externalId)
          .put("package", trigger.optString("package")))
        .put("device", JSONObject().put(
          "id", value(
            "device_id",
            128,
            if (trigger.optString("transport") == "notification" && title.isNotEmpty())
              PlatformStore.digest(JSONObject().put("title", title))
            else trigger.getString("source_id")
          )
        )
          .put("name", value("device_name", 256, title)))
        .put("title", title).put("text", text)
        .put("raw", PlatformStore.copy(input))
        .put("content_is_untrusted", true)
    }
  }

  /**
   * Rejects unknown trigger keys first, then checks ids, transport, adapter, cooldown, event_type
   * and mapping in that order.
   */
  fun validate(trigger: JSONObject) {
    trigger.only(
      "type", "applet_id", "application_id", "source_id", "transport", "package",
      "adapter", "mapping", "event_type", "cooldown_seconds"
    )
    // When both id keys are present they must be equal, since appletId reads only applet_id.
    if (trigger.has("applet_id") && trigger.has("application_id") &&
      trigger.optString("applet_id") != trigger.optString("application_id")
    ) throw ApiError(422, "invalid_source", "applet_id and legacy application_id must agree")
    // Checks whichever id key appletId will read, plus source_id: an alphanumeric first character
    // and at most 80 characters in total.
    listOf(
      if (trigger.has("applet_id")) "applet_id" else "application_id",
      "source_id"
    ).forEach {
      val id = trigger.text(it, 80)
      require(Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,79}").matches(id)) {
        throw ApiError(422, "invalid_source", "Use a stable applet and source identifier")
      }
    }
    val transport = trigger.text("transport", 16)
    require(transport in setOf("webhook", "notification")) {
      throw ApiError(422, "invalid_source", "Choose webhook or notification")
    }
    // A package is read for notification sources and refused for webhooks.
    if (transport == "notification") trigger.text("package", 256)
    else if (trigger.has("package")) throw ApiError(
      422, "invalid_source", "package applies only to notifications"
    )
    require(trigger.text("adapter", 16, "generic") in setOf("generic", "tapo")) {
      throw ApiError(422, "invalid_adapter", "Choose generic or tapo")
    }
    // Same bounds that ingest uses when it reads the cooldown in seconds.
    trigger.whole("cooldown_seconds", 30, 0, 86_400)
    trigger.text("event_type", 80, "")
    // Each mapping path has one to eight segments of letters, digits, underscores or hyphens
    // joined by dots.
    trigger.optJSONObject("mapping")?.let {
      it.only("type", "device_id", "device_name", "title", "text", "occurred_at")
      it.keys().forEach { field ->
        require(Regex("[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+){0,7}").matches(it.text(field, 256))) {
          throw ApiError(422, "invalid_mapping", "Mappings use bounded dotted object paths")
        }
      }
    }
    // optJSONObject returns null for a non-object value, so this catches a mapping that is present
    // but not an object.
    if (trigger.has("mapping") && trigger.optJSONObject("mapping") == null) {
      throw ApiError(422, "invalid_mapping", "mapping must be an object")
    }
  }

  /**
   * Notification sources also require an unlocked device and the package in the agent's
   * comma-separated notification_apps setting.
   */
  fun permitted(agent: String, trigger: JSONObject) {
    runtime.authorize(agent, "workflows")
    runtime.authorize(agent, "events.read")
    if (trigger.optString("transport") == "notification") {
      runtime.authorize(agent, "notifications.read")
      if (runtime.app.getSystemService(KeyguardManager::class.java).isDeviceLocked) throw ApiError(
        409, "device_locked", "Unlock to process notification content"
      )
      val allowed = runtime.store.setting("notification_apps:$agent")
        .split(',').map { it.trim() }
      if (trigger.getString("package") !in allowed) throw ApiError(
        403, "notification_app_not_allowed", "Choose this notification app on the phone"
      )
    }
  }

  /**
   * A definition edited after approval no longer matches approved_digest and is refused.
   * allowBlocked lets visible still resolve blocked workflows.
   */
  private fun approved(agent: String, id: String, allowBlocked: Boolean = false): JSONObject {
    val workflow = runtime.store.require(id, agent, "workflow")
    val status = workflow.optString("status")
    val usable = status == "active" || (allowBlocked && status == "blocked")
    require(usable && workflow.optString("approved_digest") ==
      PlatformStore.digest(workflow.getJSONObject("definition"))
    ) {
      throw ApiError(403, "application_inactive", "Activate this exact applet workflow on the phone")
    }
    val trigger = workflow.getJSONObject("definition").getJSONObject("trigger")
    require(isAppletEvent(trigger.optString("type"))) {
      throw ApiError(422, "invalid_source", "This workflow has no applet event source")
    }
    permitted(agent, trigger)
    return workflow
  }

  /** Accepts a webhook event for an approved applet workflow. */
  suspend fun receive(agent: String, args: JSONObject): JSONObject {
    // The 16 KiB limit is measured on the UTF-8 bytes of the serialized payload.
    args.only("workflow_id", "event_id", "payload")
    val id = args.text("workflow_id", 128)
    val event = args.text("event_id", 128)
    val payload = args.optJSONObject("payload")
      ?: throw ApiError(422, "invalid_event", "payload must be a JSON object")
    require(payload.toString().toByteArray().size <= 16 * 1024) {
      throw ApiError(413, "event_too_large", "Event payload exceeds 16 KiB")
    }
    return ingest(agent, id, event, payload, "webhook")
  }

  fun notification(
    pkg: String,
    key: String,
    postedAt: Long,
    title: String,
    text: String
  ) {
    // When all slots are busy the notification is dropped. The first drop emits a backpressure
    // event to each active workflow listening on this package.
    if (!notificationSlots.tryAcquire()) {
      if (overflowReported.compareAndSet(false, true)) {
        runtime.store.list(kind = "workflow").filter {
          val trigger = it.optJSONObject("definition")?.optJSONObject("trigger")
          it.optString("status") == "active" && isAppletEvent(trigger?.optString("type")) &&
            trigger?.optString("transport") == "notification" &&
            trigger.optString("package") == pkg
        }.forEach {
          val type = if (it.getJSONObject("definition").getJSONObject("trigger")
              .optString("type") == "applet.event") "applet.backpressure"
            else "application.backpressure"
          runtime.store.emit(
            it.getString("agent_id"),
            type,
            it.getString("id")
          )
        }
      }
      return
    }
    // Releasing the slot and clearing the flag together lets a later overflow report again.
    runtime.scope.launch {
      try { processNotification(pkg, key, postedAt, title, text) } finally {
        notificationSlots.release()
        overflowReported.set(false)
      }
    }
  }

  private suspend fun processNotification(
    pkg: String,
    key: String,
    postedAt: Long,
    title: String,
    text: String
  ) {
    // The payload is cut to the same limits normalize enforces. Its digest, together with the
    // notification key, forms the external id, so a repost with identical content is deduplicated.
    runtime.store.list(kind = "workflow")
      .filter { it.optString("status") == "active" }
      .forEach { workflow ->
        val trigger = workflow.getJSONObject("definition").getJSONObject("trigger")
        if (isAppletEvent(trigger.optString("type")) &&
          trigger.optString("transport") == "notification" &&
          trigger.optString("package") == pkg
        ) {
          val payload = JSONObject()
            .put("title", title.take(512)).put("text", text.take(4096))
            .put("occurred_at", postedAt)
          val externalId = PlatformStore.digest(JSONObject().put("key", key).put("input", payload))
          // Checked before each workflow so cancellation stops the loop between ingests.
          currentCoroutineContext().ensureActive()
          // Cancellation is rethrown; every other failure only skips this workflow.
          try {
            ingest(
              workflow.getString("agent_id"),
              workflow.getString("id"),
              externalId, payload, "notification"
            )
          } catch (e: CancellationException) { throw e } catch (_: Exception) {
            // A malformed notification must not stop other approved sources.
          }
        }
      }
  }

  /**
   * Returns either a duplicate marker or the acceptance result with its reason and any action
   * error code.
   */
  private suspend fun ingest(
    agent: String,
    id: String,
    externalId: String,
    input: JSONObject,
    transport: String
  ): JSONObject {
    // The mutex keeps the read-modify-write of receipts and cooldowns for one workflow from
    // interleaving.
    locks.getOrPut(id) { Mutex() }.withLock {
      currentCoroutineContext().ensureActive()
      val observed = approved(agent, id)
      val trigger = observed.getJSONObject("definition").getJSONObject("trigger")
      require(trigger.getString("transport") == transport) {
        throw ApiError(403, "wrong_transport", "This source uses a different transport")
      }
      val now = System.currentTimeMillis()
      // Stamps the generation that visible later compares against.
      val event = normalize(trigger, input, runtime.store.deviceId, externalId, now)
        .put("approval_generation", observed.getString("event_generation"))
      val digest = PlatformStore.digest(input)
      val receipts = observed.optJSONObject("event_receipts") ?: JSONObject()
      // A reused external id with a different payload digest is a 409. A matching one returns the
      // first event id without saving anything.
      val key = PlatformStore.digest(JSONObject().put("id", externalId))
      receipts.optJSONObject(key)?.let {
        require(it.getString("digest") == digest) {
          throw ApiError(409, "event_id_conflict", "This source event ID was already used for another payload")
        }
        return JSONObject().put("accepted", false).put("duplicate", true)
          .put("event_id", it.getString("event_id"))
      }
      val eventType = trigger.optString("event_type")
      val cooldownKey = PlatformStore.digest(JSONObject()
        .put("device", event.getJSONObject("device").getString("id"))
        .put("type", event.getString("type")))
      val cooldowns = observed.optJSONObject("event_cooldowns") ?: JSONObject()
      // With a 30-second cooldown, a last "at" of 1_000_000 and now of 1_020_000, 20_000 < 30_000,
      // so the event is not ready. A missing entry reads as 0 and is ready.
      val matches = eventType.isEmpty() || eventType == event.getString("type")
      val last = cooldowns.optJSONObject(cooldownKey)?.optLong("at") ?: 0L
      val ready = now - last >= trigger.whole("cooldown_seconds", 30, 0, 86_400) * 1000L
      val accepted = matches && ready
      // A receipt is stored even for filtered or cooling events, so retries become duplicates. The
      // cooldown advances only on acceptance.
      receipts.put(key, JSONObject().put("digest", digest).put("event_id", event.getString("id"))
        .put("at", now))
      trim(receipts)
      if (accepted) {
        cooldowns.put(cooldownKey, JSONObject().put("at", now))
        trim(cooldowns)
        observed.put("last_event_id", event.getString("id"))
      }
      observed.put("event_receipts", receipts).put("event_cooldowns", cooldowns)
      // Re-reading approval under the store lock catches a pause or reapproval since the first
      // read. The save and the emit then commit in one transaction.
      synchronized(runtime.store) {
        val current = approved(agent, id)
        require(current.optString("event_generation") == observed.optString("event_generation")) {
          throw ApiError(409, "source_changed", "Source was paused or reapproved during intake")
        }
        runtime.store.writableDatabase.run {
          beginTransaction()
          try {
            runtime.store.save(agent, "workflow", observed)
            if (accepted) {
              runtime.store.emit(agent, trigger.getString("type"), id, event)
            }
            setTransactionSuccessful()
          } finally { endTransaction() }
        }
      }
      // The run happens after the event is persisted, so a failure is reported as a code instead
      // of undoing intake.
      val runError = if (accepted) try {
        runtime.workflows.runOnce(agent, id, event.getString("id")); null
      } catch (e: CancellationException) { throw e } catch (e: Exception) {
        if (e is ApiError) e.code else "action_failed"
      } else null
      // Precedence is action_failed, then dispatched, then filtered, then cooldown, so an
      // unmatched event reads as filtered even while cooling down.
      val reason = when {
        runError != null -> "action_failed"
        accepted -> "dispatched"
        !matches -> "filtered"
        else -> "cooldown"
      }
      return JSONObject().put("accepted", accepted).put("duplicate", false)
        .put("event_id", event.getString("id"))
        .put("reason", reason)
        .put("action_error", runError)
    }
  }

  /** Whether an applet event still belongs to the approval generation that produced it. */
  fun visible(agent: String, event: JSONObject): Boolean {
    // Non-applet events are always visible. Any failure to resolve the workflow, including missing
    // approval or permission, hides the data.
    if (!isAppletEvent(event.optString("type"))) return true
    return runCatching {
      val generation = approved(agent, event.getString("resource_id"), allowBlocked = true)
        .optString("event_generation")
      generation == event.optJSONObject("data")?.optString("approval_generation")
    }.getOrDefault(false)
  }

  /**
   * Hidden events stay in the list with their data removed and a redacted flag, rather than being
   * dropped.
   */
  fun events(agent: String, after: Long): JSONObject {
    val list = runtime.store.events(agent, after)
    val events = list.getJSONArray("events")
    for (index in 0 until events.length()) {
      if (!visible(agent, events.getJSONObject(index))) {
        events.getJSONObject(index).remove("data")
        events.getJSONObject(index).put("redacted", true)
      }
    }
    return list
  }
}
