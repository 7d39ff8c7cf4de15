// Stand-in for org.vosk.Recognizer of Vosk's Android library (com.alphacephei:vosk-android): no
// speech recognition can be had here, so this one takes the audio and the grammar as the real one
// does and answers in its result shapes ({"text", "result": [{word, conf, start, end}]} at the end
// of an utterance, {"partial"} before), but hears no words: every utterance comes back empty. An
// utterance is a stretch of sound ended by 0.5 s of quiet, as Vosk's endpointing does.
package org.vosk

import org.json.JSONArray
import org.json.JSONObject

class Recognizer(model: Model, private val sampleRate: Float, private val grammar: String? = null) : AutoCloseable {
    private var words = false
    private var inSpeech = false
    private var quietSamples = 0

    fun setWords(words: Boolean) { this.words = words }

    /** Takes 16-bit little-endian PCM; true when an utterance ended (read [result] then). */
    fun acceptWaveForm(data: ByteArray, len: Int): Boolean {
        var sum = 0.0
        var i = 0
        while (i + 1 < len) {
            val s = ((data[i + 1].toInt() shl 8) or (data[i].toInt() and 0xff)).toShort().toDouble()
            sum += s * s; i += 2
        }
        val samples = len / 2
        val rms = if (samples == 0) 0.0 else Math.sqrt(sum / samples)
        if (rms > 300) { inSpeech = true; quietSamples = 0; return false }
        if (!inSpeech) return false
        quietSamples += samples
        if (quietSamples < sampleRate / 2) return false
        inSpeech = false; quietSamples = 0
        return true
    }

    val result: String get() = empty()
    val partialResult: String get() = JSONObject().put("partial", "").toString()
    val finalResult: String get() = empty()

    private fun empty(): String = JSONObject().put("text", "").apply { if (words) put("result", JSONArray()) }.toString()

    override fun close() {}
}
