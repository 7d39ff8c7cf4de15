/*
 * Keeps the selected model list in DogJev.MODELS order.
 */
package cc.sylatro.app.dog

/** Restores and toggles the selected dog-interpretation models. */
object DogModels {
  /**
   * A saved set wins, even when empty; otherwise a valid legacy value, else "clef".
   */
  fun restore(saved: Set<String>?, legacy: String?): List<String> = if (saved != null)
    DogJev.MODELS.filter(saved::contains)
  else listOf((legacy?.takeIf(DogJev.MODELS::contains) ?: "clef"))

  /**
   * Unknown models fail require.
   */
  fun toggle(models: List<String>, model: String, enabled: Boolean): List<String> {
    require(model in DogJev.MODELS)
    return DogJev.MODELS.filter { if (it == model) enabled else it in models }
  }
}
