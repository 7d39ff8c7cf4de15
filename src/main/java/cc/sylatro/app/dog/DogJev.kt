/*
 * Builds the question set and state objects sent to a judging model for a phone photo that may
 * show a dog, and turns the model's answer into a Reading. The activity and mood answers only
 * count when the dog is present and the model is confident enough. Comparisons fold "sleeping"
 * into "resting", so readings that differ only by that word compare equal when change detection
 * checks two consecutive readings from the same model.
 */
package cc.sylatro.app.dog

import cc.sylatro.app.judgment.Jev
import org.json.JSONObject

/** Questions and reading parsing for CLEF/JEV watching an optional dog. */
object DogJev {
  val ACTIVITIES = listOf("resting", "eating", "drinking", "playing", "moving", "other")
  val MOODS = listOf("relaxed", "happy", "alert", "anxious", "low", "unclear")
  val MODELS = listOf("clef", "jev")
  const val DOG_MIN = 0.6
  const val CONFIDENCE_MIN = 0.5
  private const val NOTE = "A still photo from a phone camera watching a pet dog at home."

  /**
   * Matches the resting criterion, which says a photo cannot establish sleep; any other value,
   * including null, passes through unchanged.
   */
  fun activity(value: String?): String? = if (value == "sleeping") "resting" else value

  fun questions(photo: String = "`photo`"): JSONObject = JSONObject()
    .put("dog_present", JSONObject().put("type", "noul")
      .put("instructions", "Is a dog visible in $photo? A painting, toy or picture of a dog does not count."))
    .put("activity", JSONObject().put("type", "choice")
      .put("instructions", "If a dog is visible in $photo, what is it doing right now? Pick the best match.")
      .put("criteria", JSONObject()
        .put("resting", "Lying or sitting quietly, with eyes open or closed. Describe visible resting only; a photo cannot establish sleep.")
        .put("eating", "Head at or in a food bowl or eating food.")
        .put("drinking", "Head at a water bowl, drinking.")
        .put("playing", "Playing with a toy, a person or another animal.")
        .put("moving", "Standing, walking, running or moving around.")
        .put("other", "Something else, or no dog is visible.")))
    .put("mood", JSONObject().put("type", "choice")
      .put("instructions", "If a dog is visible in $photo, what mood does its body language show?")
      .put("criteria", JSONObject()
        .put("relaxed", "Calm and content: loose body or soft face.")
        .put("happy", "Happy or playful: wagging, bouncy, play bow, open relaxed mouth.")
        .put("alert", "Alert or interested: ears up, watching something intently.")
        .put("anxious", "Anxious, stressed or fearful: tucked tail, ears back, cowering, pacing.")
        .put("low", "Low, bored or unwell: withdrawn, droopy, lethargic while awake.")
        .put("unclear", "Can't tell, or no dog is visible.")))

  /**
   * The photo reference is embedded here, while clefState sends only the note.
   */
  fun state(ref: String): JSONObject =
    JSONObject().put("photo", ref).put("note", NOTE)

  fun clefState(): JSONObject = JSONObject().put("note", NOTE)

  /**
   * Compares presence, normalised activity and mood only; confidences, timestamps and model are
   * ignored.
   */
  fun sameAnswer(a: Reading, b: Reading): Boolean =
    a.dog == b.dog && activity(a.activity) == activity(b.activity) && a.mood == b.mood

  /**
   * True only for a timed check with a previous reading from the same model whose answer differs;
   * a clef reading followed by a jev reading never counts.
   */
  fun missedChange(timed: Boolean, before: Reading?, now: Reading): Boolean =
    timed && before != null && before.model == now.model && !sameAnswer(before, now)

  /**
   * Example: dog_present 0.7 is at least DOG_MIN, so the dog is present; activity ("sleeping",
   * 0.8) becomes "resting" at 0.8; mood ("unclear", 0.9) is dropped, giving null and 0.0. A
   * missing dog_present counts as 0.0, which drops both.
   */
  fun reading(at: Long, a: Jev.Answer, model: String = "jev", camera: String = "rear"): Reading {
    val dog = a.noul("dog_present") ?: 0.0
    val present = dog >= DOG_MIN
    // "sleeping" is offered as an extra accepted choice, then normalised below.
    val activity = a.choice("activity", ACTIVITIES + "sleeping")?.takeIf {
      present && it.second >= CONFIDENCE_MIN }
    val mood = a.choice("mood", MOODS)?.takeIf {
      present && it.second >= CONFIDENCE_MIN && it.first != "unclear" }
    return Reading(at, present, dog,
      activity(activity?.first), activity?.second ?: 0.0,
      mood?.first, mood?.second ?: 0.0, model,
      camera = camera)
  }
}
