/*
 * Turns an ONVIF PTZ options XML document into a record of which pan, tilt and zoom controls a
 * camera profile advertises and which of them this code will act on. parse reads schema-namespace
 * elements, takes the ranges of the generic relative translation space and the generic absolute
 * position space, and stores them in immutable fields. permits and permitsAbsolute read only those
 * fields, so a move passes only if a usable space of that kind was found. json reports the same
 * fields with a timestamp.
 */
package cc.sylatro.app.lancamera

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * relative means the generic translation space was found and straddles zero on both axes, while
 * relativeAdvertised only means some relative pan-tilt space element exists; absoluteBounds holds
 * x min, x max, y min, y max in that order, or is null when unusable.
 */
data class CameraControls(
    val profile: String, val relative: Boolean, val absolute: Boolean?,
    val relativeZoom: Boolean?, val absoluteZoom: Boolean?,
    val xMin: Double = 0.0, val xMax: Double = 0.0, val yMin: Double = 0.0, val yMax: Double = 0.0,
    val relativeAdvertised: Boolean = relative,
    val absoluteBounds: List<Double>? = null,
    val absoluteSpaceUnambiguous: Boolean = false,
) {
    companion object {
        const val GENERIC = "http://www.onvif.org/ver10/tptz/PanTiltSpaces/TranslationGenericSpace"
        const val ABSOLUTE = "http://www.onvif.org/ver10/tptz/PanTiltSpaces/PositionGenericSpace"
        /**
         * Keeps only element nodes from a NodeList and drops text and other node types.
         */
        private fun elementsOf(nodes: NodeList) = (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
        fun parse(profile: String, doc: Document): CameraControls {
            // Both helpers pick the first RelativePanTiltTranslationSpace whose first URI child
            // equals GENERIC, then read the first Min or Max under the named range; a missing
            // space, range or number, or a NaN or infinite value, gives null.
            fun rangeMin(tag: String) = doc.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", "RelativePanTiltTranslationSpace")
                .let(::elementsOf).firstOrNull {
                    it.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", "URI").item(0)?.textContent == GENERIC
                }.let { space ->
                space?.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", tag)?.item(0)?.let { it as? Element }
                    ?.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", "Min")?.item(0)?.textContent?.toDoubleOrNull()
                    ?.let { v -> if (v.isNaN() || v.isInfinite()) null else v }
            }
            fun rangeMax(tag: String) = doc.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", "RelativePanTiltTranslationSpace")
                .let(::elementsOf).firstOrNull {
                    it.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", "URI").item(0)?.textContent == GENERIC
                }.let { space ->
                space?.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", tag)?.item(0)?.let { it as? Element }
                    ?.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", "Max")?.item(0)?.textContent?.toDoubleOrNull()
                    ?.let { v -> if (v.isNaN() || v.isInfinite()) null else v }
            }
            // For XRange -1..1 and YRange 0..1, yMin is not below zero, so genericOk is false and
            // permits rejects every move, though the parsed ranges are still stored.
            val xMin = rangeMin("XRange"); val xMax = rangeMax("XRange"); val yMin = rangeMin("YRange"); val yMax = rangeMax("YRange")
            // The generic translation space is only usable when it spans both directions on each axis.
            val genericOk = xMin != null && xMax != null && yMin != null && yMax != null &&
                xMin < 0 && xMax > 0 && yMin < 0 && yMax > 0

            // Only an absolute space whose URI equals ABSOLUTE supplies bounds; any other absolute
            // space is ignored for them.
            val absolutePtSpaces = doc.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", "AbsolutePanTiltPositionSpace")
                .let(::elementsOf).firstOrNull {
                    it.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", "URI").item(0)?.textContent == ABSOLUTE
                }
            fun absoluteMin(tag: String) =
                absolutePtSpaces?.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", tag)?.item(0)?.let { it as? Element }
                    ?.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", "Min")?.item(0)?.textContent?.toDoubleOrNull()
            fun absoluteMax(tag: String) =
                absolutePtSpaces?.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", tag)?.item(0)?.let { it as? Element }
                    ?.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", "Max")?.item(0)?.textContent?.toDoubleOrNull()
            // filterNotNull followed by the size check makes any missing value void the whole
            // list. Example: X -1..1 and Y -0.5..0.5 give [-1.0, 1.0, -0.5, 0.5], while a Max of
            // 1.5, or a Min equal to its Max, gives null.
            val absoluteBounds = listOf(
                absoluteMin("XRange"), absoluteMax("XRange"),
                absoluteMin("YRange"), absoluteMax("YRange"),
            ).filterNotNull().takeIf {
                it.size == 4 && it.all { value -> !value.isNaN() && !value.isInfinite() && value in -1.0..1.0 } &&
                    it[0] < it[1] && it[2] < it[3]
            }
            // absoluteSpaceUnambiguous holds only when the document has exactly one absolute
            // pan-tilt space and it is the generic one matched above.
            val absoluteSpaces = doc.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", "AbsolutePanTiltPositionSpace")
            // True when the tag appears anywhere in the document, whatever its URI or ranges; it
            // feeds the advertised flags.
            fun has(tag: String) = doc.getElementsByTagNameNS("http://www.onvif.org/ver10/schema", tag).length > 0
            // Missing relative limits become 0.0 so the fields stay non-null; they appear only
            // when relative is false, so permits still rejects every move.
            return CameraControls(
                profile, genericOk,
                has("AbsolutePanTiltPositionSpace"), has("RelativeZoomTranslationSpace"), has("AbsoluteZoomPositionSpace"),
                xMin ?: 0.0, xMax ?: 0.0, yMin ?: 0.0, yMax ?: 0.0,
                has("RelativePanTiltTranslationSpace"), absoluteBounds,
                absoluteSpaces.length == 1 && absolutePtSpaces != null,
            )
        }
    }
    /**
     * Null whenever absoluteBounds is null; otherwise the bounds are passed as x min, x max, y
     * min, y max.
     */
    val positionSpace: PtzSpace? get() = absoluteBounds?.let { PtzSpace(it[0], it[1], it[2], it[3]) }
    /**
     * Bounds are inclusive: with xMin -1 and xMax 1, pan 1.0 passes and 1.01 fails; NaN and
     * infinities are rejected before the range test.
     */
    fun permits(pan: Double, tilt: Double) =
        relative && !pan.isNaN() && !pan.isInfinite() && !tilt.isNaN() && !tilt.isInfinite() && pan in xMin..xMax && tilt in yMin..yMax
    /**
     * Comparing with true turns the null result, when there are no absolute bounds, into false.
     */
    fun permitsAbsolute(x: Double, y: Double) = absoluteBounds?.let {
        !x.isNaN() && !x.isInfinite() && !y.isNaN() && !y.isInfinite() &&
            x in it[0]..it[1] && y in it[2]..it[3]
    } == true

    /**
     * Each call stamps the current time, so two reports of the same object differ in checked_at;
     * null advertised flags are written as JSON null, and zoom, crop and stop are always reported
     * as not implemented.
     */
    fun json(): JSONObject = JSONObject().put("profile", profile).put("checked_at", Instant.now().toString())
        .put("relative_pan_tilt", JSONObject().put("advertised", relativeAdvertised).put("implemented", relative)
            .put("space", GENERIC).put("x", JSONArray(listOf(xMin, xMax))).put("y", JSONArray(listOf(yMin, yMax))))
        .put("absolute_pan_tilt", JSONObject().put("advertised", absolute ?: JSONObject.NULL)
            .put("implemented", absoluteBounds != null).put("scope", "saved food-bowl view"))
        .put("relative_zoom", JSONObject().put("advertised", relativeZoom ?: JSONObject.NULL).put("implemented", false))
        .put("absolute_zoom", JSONObject().put("advertised", absoluteZoom ?: JSONObject.NULL).put("implemented", false))
        .put("optical_zoom", JSONObject().put("verified", false).put("implemented", false))
        .put("digital_crop", JSONObject().put("implemented", false))
        .put("stop_verified", false)
}
