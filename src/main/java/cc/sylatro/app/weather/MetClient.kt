package cc.sylatro.app.weather

import cc.sylatro.app.core.SafeHttp
import org.json.JSONObject

/** Fetches MET Norway forecasts, caching each reply by URL until it expires. When MET can't be
 *  reached or answers badly, the last body for that URL is served again marked [Forecast.stale]. */
class MetClient(
  private val userAgent: String,
  private val clock: () -> Long = { System.currentTimeMillis() },
  private val fetch: (String, Map<String, String>) -> SafeHttp.Result =
    { url, headers ->
      SafeHttp.get(url, SafeHttp.Policy.PUBLIC, 15_000L, 2_000_000L, headers = headers)
    },
) {
  @Volatile var requests = 0; private set

  // Keyed by URL, in access order, keeping at most 32 entries.
  private class Entry(
    val body: String, val fetchedAt: Long, val expiresAt: Long,
    val lastModified: String?, val stale: Boolean = false)
  private val cache =
    object : LinkedHashMap<String, Entry>(16, 0.75f, true) {
      /**
       * Access order plus this check drops the least recently used URL once a 33rd is added.
       */
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?) = size > 32
    }

  @Synchronized fun forecast(lat: Double, lon: Double): Forecast {
    val url = MetWeather.url(lat, lon)
    val now = clock()
    val hit = cache[url]
    // Still within its expiry: answer from the cache without asking MET.
    if (hit != null && now < hit.expiresAt) return hit.toForecast(true, hit.stale)

    val headers = mutableMapOf("User-Agent" to userAgent, "Accept" to "application/json")
    // Lets MET answer 304 instead of resending an unchanged body.
    hit?.lastModified?.let { headers["If-Modified-Since"] = it }

    val result = try {
      // Counts every attempt, including ones that throw or come back unusable.
      requests++
      fetch(url, headers)
    } catch (f: SafeHttp.Failure) {
      // Nothing cached to fall back on: report the failure with its reason.
      if (hit == null)
        throw WeatherUnavailable(
          "Couldn't reach MET Norway: ${f.message}", reason = f.reason.name.lowercase())
      return backOff(url, hit, now)
    }
    // An Expires that is missing or not after now falls back to half an hour.
    val expiresAt =
      MetWeather.httpDate(result.header("expires"))
        ?.takeIf { it > now }
        ?: (now + 30 * 60_000L)

    // A 304 counts only when something is cached; with no entry it falls through to the last
    // branch and throws.
    return if (result.status == 304 && hit != null) {
      // Not modified: the cached body holds for another round.
      val e =
        Entry(
          hit.body, now, expiresAt,
          result.header("last-modified") ?: hit.lastModified)
      cache[url] = e
      e.toForecast(fromCache = true, stale = false)
    } else if (result.status in 200..299 && result.bytes != null) {
      val body = result.bytes.toString(Charsets.UTF_8)
      val blob = runCatching { JSONObject(body) }.getOrNull()
      if (blob == null) {
        if (hit == null)
          throw WeatherUnavailable(
            "MET Norway sent a reply that isn't JSON.", status = result.status)
        return backOff(url, hit, now)
      }
      // Cached only after the body parses, so a reply that isn't JSON never replaces a good cached
      // one.
      cache[url] = Entry(body, now, expiresAt, result.header("last-modified"))
      Forecast(
        blob, now, expiresAt, result.header("last-modified"),
        cached = false, stale = false)
    } else {
      if (hit == null)
        throw WeatherUnavailable(
          "MET Norway answered HTTP ${result.status}.", status = result.status)
      return backOff(url, hit, now)
    }
  }

  /** Serves [hit]'s body again, marked stale, and holds off asking MET for [BACK_OFF_MS]. The
   *  stale mark is kept on the cached entry so later hits report it too. */
  private fun backOff(url: String, hit: Entry, now: Long): Forecast {
    // For example, now at 1_000_000 gives a retry at 1_300_000.
    val retry = now + MetClient.BACK_OFF_MS
    // Keeps the original fetchedAt so callers see the body's real age; only the expiry moves to
    // the retry time.
    val e = Entry(hit.body, hit.fetchedAt, retry, hit.lastModified, stale = true)
    cache[url] = e
    return e.toForecast(fromCache = true, stale = true)
  }

  // Parses the stored text each time, so every caller gets its own JSONObject.
  private fun Entry.toForecast(fromCache: Boolean, stale: Boolean) =
    Forecast(
      JSONObject(body), fetchedAt, expiresAt, lastModified,
      fromCache, stale)

  class Forecast(
    val body: JSONObject, val fetchedAt: Long, val expiresAt: Long,
    val lastModified: String?, val cached: Boolean, val stale: Boolean)

  companion object {
    /** How long a stale body is served before MET is asked again. */
    const val BACK_OFF_MS = 5L * 60_000
  }
}
