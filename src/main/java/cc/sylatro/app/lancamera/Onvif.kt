/*
 * Drives a LAN camera over ONVIF SOAP. It reads device details and video profiles, derives
 * pan/tilt control ranges, reads the current position, and sends relative, absolute and stop
 * commands. Every request goes through call, which invokes the authorized callback, builds a
 * WS-Security digest envelope and posts it through SafeHttp.cameraSoap on the injected socket
 * factory. call then turns bad status, empty, DOCTYPE/ENTITY-bearing or SOAP Fault replies into
 * CameraFailure. Profile-dependent methods fetch GetProfiles again on each call instead of
 * caching, and motion requests run inside CameraMotion.command, keyed by camera id and motion
 * token.
 */
package cc.sylatro.app.lancamera

import android.content.Context
import cc.sylatro.app.core.SafeHttp
import cc.sylatro.app.dog.PetCameraSearch
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.net.SocketFactory
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.SAXException

/** Explicit-user-action ONVIF client. Only this package may perform PTZ motion. */
class Onvif(
    private val camera: LanCamera,
    private val sockets: SocketFactory,
    private val motionToken: String? = null,
    private val authorized: () -> Unit = {},
) {
    // Takes the socket factory from LanNetwork.sockets for the camera's host and forwards every
    // other argument unchanged.
    constructor(
        camera: LanCamera,
        context: Context,
        motionToken: String? = null,
        authorized: () -> Unit = {},
    ) : this(camera, LanNetwork.sockets(context, camera.host), motionToken, authorized)
    // Returned by info. Model and firmware come from text and hold at most 120 characters. ptz is
    // true only when GetNodes succeeded and listed at least one relative pan/tilt translation
    // space.
    data class Info(
        val model: String,
        val firmware: String,
        val ptz: Boolean,
        /** First video profile token. */
        val profile: String,
        val inventory: JSONObject = JSONObject(),
    )

    /** Device-selected absolute camera view in ONVIF's normalized range. */
    data class Position(val x: Double, val y: Double)

    // Sends GetDeviceInformation, GetProfiles and GetNodes in that order. Only the first two must
    // succeed. runCatching turns any GetNodes failure, including CameraFailure, into a null node
    // document, so a camera without PTZ still yields Info.
    fun info(): Info {
        val deviceDoc = call(DEVICE, "GetDeviceInformation")
        val profileDoc = call(MEDIA, "GetProfiles")
        val profiles = profileDoc.getElementsByTagNameNS(MEDIA, "Profiles")
        if (profiles.length == 0) {
            throw CameraFailure("Camera did not return a video profile.")
        }
        // Only the first profile's token is reported, even when GetProfiles lists several.
        val profile = (profiles.item(0) as Element).getAttribute("token")
        val nodeDoc = runCatching { call(PTZ, "GetNodes") }.getOrNull()
        // The audio and metadata flags search the whole GetProfiles reply, so a match in any
        // profile counts. relative_zoom_advertised is JSON null when GetNodes failed, which keeps
        // "not known" apart from false.
        val inventory =
            JSONObject().put("video_profiles", profiles.length)
                .put("ptz_query_succeeded", nodeDoc != null)
                .put(
                    "audio_source_advertised",
                    profileDoc.getElementsByTagNameNS(
                        SCHEMA,
                        "AudioSourceConfiguration",
                    ).length > 0,
                )
                .put(
                    "audio_decoder_advertised",
                    profileDoc.getElementsByTagNameNS(
                        SCHEMA,
                        "AudioDecoderConfiguration",
                    ).length > 0,
                )
                .put(
                    "audio_output_advertised",
                    profileDoc.getElementsByTagNameNS(
                        SCHEMA,
                        "AudioOutputConfiguration",
                    ).length > 0,
                )
                .put(
                    "metadata_advertised",
                    profileDoc.getElementsByTagNameNS(SCHEMA, "MetadataConfiguration").length > 0,
                )
                .put(
                    "relative_zoom_advertised",
                    nodeDoc?.getElementsByTagNameNS(SCHEMA, "RelativeZoomTranslationSpace")?.length?.let { it > 0 }
                        ?: JSONObject.NULL,
                )
        return Info(
            text(deviceDoc, "Model"),
            text(deviceDoc, "FirmwareVersion"),
            nodeDoc?.getElementsByTagNameNS(SCHEMA, "RelativePanTiltTranslationSpace")?.length?.let { it > 0 } ?: false,
            profile,
            inventory,
        )
    }

    // Needs two requests: GetProfiles to find the profile whose token equals the argument, then
    // GetConfigurationOptions for that profile's PTZ configuration. A profile with no
    // PTZConfiguration returns controls built from false and nulls without the second request.
    fun controls(profile: String): CameraControls {
        val profiles = call(MEDIA, "GetProfiles").getElementsByTagNameNS(MEDIA, "Profiles")
        val selected =
            (0 until profiles.length)
                .mapNotNull { profiles.item(it) as? Element }
                .firstOrNull { it.getAttribute("token") == profile }
                ?: throw CameraFailure("Selected video profile disappeared.")
        val configuration =
            selected.getElementsByTagNameNS(
                SCHEMA,
                "PTZConfiguration",
            ).item(0) as? Element ?: return CameraControls(profile, false, null, null, null)
        // A present PTZConfiguration with a blank token is treated as an error, not as "no
        // controls".
        val token = configuration.getAttribute("token").ifBlank {
            throw CameraFailure("Camera has no PTZ configuration token.")
        }
        val options =
            call(
                PTZ,
                "GetConfigurationOptions",
                "<t:ConfigurationToken>${xml(token)}</t:ConfigurationToken>",
            )
        return CameraControls.parse(profile, options)
    }

    // The argument checks run inside the command block before any network request. For example,
    // pan 0.05 and tilt -0.02 pass, while pan 0.2 or NaN fails a require and throws
    // IllegalArgumentException, not CameraFailure.
    fun move(profile: String, pan: Double, tilt: Double) {
        CameraMotion.command(camera.id, motionToken) {
            require(!pan.isNaN() && !pan.isInfinite() && !tilt.isNaN() && !tilt.isInfinite())
            require(pan in -0.1..0.1 && tilt in -0.1..0.1)
            // Fetches the controls again right before the move, which costs two extra requests per
            // call.
            val range = controls(profile)
            if (!range.permits(pan, tilt)) {
                throw CameraFailure("This profile has no supported normalized relative pan/tilt space.")
            }
            // The values go into TranslationGenericSpace through Double.toString, so 0.05 is sent
            // as x="0.05".
            call(
                PTZ,
                "RelativeMove",
                "<t:ProfileToken>${xml(profile)}</t:ProfileToken>" +
                    "<t:Translation><tt:PanTilt space=\"http://www.onvif.org/ver10/tptz/PanTiltSpaces/TranslationGenericSpace\" x=\"$pan\" y=\"$tilt\"/></t:Translation>",
            )
        }
    }

    // Returns the pose from position as a PtzPoint of pan and tilt. A null pose becomes
    // CameraFailure.
    fun searchPosition(profile: String): PtzPoint {
        val position = position(profile) ?: throw CameraFailure("Camera position is unavailable.")
        return PtzPoint(position.pan, position.tilt)
    }

    // The point must lie within the given space before AbsoluteMove is sent in POSITION space.
    // Unlike aimAt, no speed element is sent.
    fun moveTo(profile: String, space: PtzSpace, point: PtzPoint) {
        CameraMotion.command(camera.id, motionToken) {
            require(space.contains(point))
            call(
                PTZ,
                "AbsoluteMove",
                "<t:ProfileToken>${xml(profile)}</t:ProfileToken>" +
                    "<t:Position><tt:PanTilt space=\"$POSITION\" x=\"${point.x}\" y=\"${point.y}\"/></t:Position>",
            )
        }
    }

    /**
     * Reads the camera's current absolute pan/tilt. It never synthesizes a position when the
     * device does not report a real one.
     */
    fun feedingPosition(profile: String): Position {
        // Controls are fetched before GetStatus so that parsePosition can check the reported x and
        // y against this profile's ranges.
        val controls = controls(profile)
        return parsePosition(
            call(
                PTZ,
                "GetStatus",
                "<t:ProfileToken>${xml(profile)}</t:ProfileToken>",
            ),
            controls,
        )
    }

    // Checks the saved view against freshly fetched controls, then moves at a fixed speed of 0.25
    // on both axes.
    fun aimAt(profile: String, position: Position) {
        CameraMotion.command(camera.id, motionToken) {
            // Revalidate immediately before the movement.
            if (!controls(profile).permitsAbsolute(position.x, position.y)) {
                throw CameraFailure("Saved food view is outside this profile's supported range.")
            }
            call(
                PTZ,
                "AbsoluteMove",
                "<t:ProfileToken>${xml(profile)}</t:ProfileToken>" +
                    "<t:Position><tt:PanTilt space=\"" +
                    "http://www.onvif.org/ver10/tptz/PanTiltSpaces/PositionGenericSpace" +
                    "\" x=\"${position.x}\" y=\"${position.y}\"/></t:Position>" +
                    "<t:Speed><tt:PanTilt x=\"0.25\" y=\"0.25\"/></t:Speed>",
            )
        }
    }

    // Returns null when GetStatus has no PanTilt element. When the reported space is blank, the
    // default position space is read from the profile's PTZ configuration. That lookup makes one
    // more GetProfiles request and throws CameraFailure when the profile or its configuration is
    // missing.
    fun position(profile: String): PetCameraSearch.Pose? {
        val status =
            call(
                PTZ,
                "GetStatus",
                "<t:ProfileToken>${xml(profile)}</t:ProfileToken>",
            )
        val pan =
            status.getElementsByTagNameNS(SCHEMA, "PanTilt").item(0) as? Element
                ?: return null
        val absoluteSpace = pan.getAttribute("space")
        val defaultAbsoluteSpace =
            if (absoluteSpace.isBlank()) {
                configuration(profile).getElementsByTagNameNS(
                    SCHEMA,
                    "DefaultAbsolutePantTiltPositionSpace",
                ).item(0)?.textContent
            } else {
                null
            }
        return OnvifPosition.parse(
            pan.getAttribute("x"),
            pan.getAttribute("y"),
            pan.getAttribute("space"),
            defaultAbsoluteSpace,
        ) ?: run {
            // If OnvifPosition.parse rejects the values while the camera did name a space, or a
            // default exists, the result is null with no fallback.
            if (
                pan.getAttribute("space").isNotBlank() ||
                !defaultAbsoluteSpace.isNullOrBlank()
            ) {
                return null
            }
            // No space reported at all: fall back to the validated absolute position.
            try {
                // The fallback repeats GetProfiles, GetConfigurationOptions and GetStatus through
                // feedingPosition. Only CameraFailure is mapped to null; other exceptions
                // propagate.
                feedingPosition(profile).let { PetCameraSearch.Pose(it.x, it.y) }
            } catch (failure: CameraFailure) {
                null
            }
        }
    }

    // Returns true only if some AbsolutePanTiltPositionSpace has URI equal to POSITION and bounds
    // of exactly -1 and 1 on both axes. For example, a Y range of -1 to 0.9 gives false. A profile
    // without a PTZ configuration throws through configuration.
    fun positionSupported(profile: String): Boolean {
        val options =
            call(
                PTZ,
                "GetConfigurationOptions",
                configurationToken(profile),
            )
        val spaces = options.getElementsByTagNameNS(SCHEMA, "AbsolutePanTiltPositionSpace")
        return (0 until spaces.length).any { index ->
            val space = spaces.item(index) as? Element ?: return@any false
            space.getElementsByTagNameNS(SCHEMA, "URI").item(0)?.textContent == POSITION &&
                bound(space, "XRange", "Min") == -1.0 &&
                bound(space, "XRange", "Max") == 1.0 &&
                bound(space, "YRange", "Min") == -1.0 &&
                bound(space, "YRange", "Max") == 1.0
        }
    }

    // Returns null when the range or limit element is missing or its text is not a number. null
    // never equals -1.0 or 1.0, so such a space fails the check.
    private fun bound(parent: Element, range: String, limit: String): Double? =
        (parent.getElementsByTagNameNS(SCHEMA, range).item(0) as? Element)
            ?.getElementsByTagNameNS(SCHEMA, limit)
            ?.item(0)
            ?.textContent
            ?.toDoubleOrNull()

    // Unlike controls, a missing PTZ configuration here is an error, not an empty result.
    private fun configuration(profile: String): Element {
        val profiles = call(MEDIA, "GetProfiles")
            .getElementsByTagNameNS(MEDIA, "Profiles")
        val selected = (0 until profiles.length)
            .mapNotNull { profiles.item(it) as? Element }
            .firstOrNull { it.getAttribute("token") == profile }
            ?: throw CameraFailure("Video profile disappeared.")
        return selected.getElementsByTagNameNS(SCHEMA, "PTZConfiguration")
            .item(0) as? Element
            ?: throw CameraFailure("No position controls.")
    }

    private fun configurationToken(profile: String): String {
        // The token is escaped with xml before it is embedded in the request body.
        val token = configuration(profile).getAttribute("token")
        return "<t:ConfigurationToken>${xml(token)}</t:ConfigurationToken>"
    }

    // Sends the pose's pan and tilt as x and y in POSITION space. This method itself checks no
    // range, and no speed element is sent.
    fun goTo(profile: String, pose: PetCameraSearch.Pose) {
        CameraMotion.command(camera.id, motionToken) {
            call(
                PTZ,
                "AbsoluteMove",
                "<t:ProfileToken>${xml(profile)}</t:ProfileToken><t:Position><tt:PanTilt space=\"$POSITION\" x=\"${pose.pan}\" y=\"${pose.tilt}\"/></t:Position>",
            )
        }
    }

    /** Without a motion token, cancels pending motion for this camera before stopping. */
    fun stop(profile: String) {
        // With a motion token this instance leaves pending motion alone. Stop is sent outside
        // CameraMotion.command and halts pan/tilt only.
        if (motionToken == null) {
            CameraMotion.cancel(camera.id)
        }
        call(
            PTZ,
            "Stop",
            "<t:ProfileToken>${xml(profile)}</t:ProfileToken><t:PanTilt>true</t:PanTilt>",
        )
    }

    /** SOAP request authenticated with a WS-Security UsernameToken password digest. */
    fun call(namespace: String, operation: String, body: String = ""): Document {
        // Runs before the try block, so an exception from the callback propagates as is and no
        // request is sent.
        authorized()
        // Truncating to whole seconds makes Instant.toString produce a UTC timestamp without a
        // fractional part. The same string is both hashed and sent.
        val created = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        // A fresh 20-byte random nonce is drawn for each request.
        val nonce = ByteArray(20).also(SecureRandom()::nextBytes)
        // PasswordDigest is Base64(SHA-1(nonce bytes + Created bytes + password bytes)), as in the
        // WS-Security UsernameToken profile. The camera recomputes it from the same Created value,
        // which is why the status error message points at the camera clock.
        val digest = MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray(Charsets.UTF_8) + camera.password.toByteArray(Charsets.UTF_8))
        val passwordDigest = Base64.getEncoder().encodeToString(digest)
        // The prefix t is bound to the target service namespace, so the operation and body
        // elements belong to that service. The username is escaped, but body is inserted raw, so
        // callers escape their own values with xml.
        val envelope =
            """<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" xmlns:t="$namespace" xmlns:tt="http://www.onvif.org/ver10/schema"><s:Header><wsse:Security xmlns:wsse="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd" xmlns:wsu="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"><wsse:UsernameToken><wsse:Username>${xml(camera.username)}</wsse:Username><wsse:Password Type="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest">$passwordDigest</wsse:Password><wsse:Nonce EncodingType="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary">${Base64.getEncoder().encodeToString(nonce)}</wsse:Nonce><wsu:Created>$created</wsu:Created></wsse:UsernameToken></wsse:Security></s:Header><s:Body><t:$operation>$body</t:$operation></s:Body></s:Envelope>"""
        try {
            // The SOAP 1.2 content type carries the action as namespace/operation, for example the
            // PTZ namespace followed by /Stop.
            val answer =
                SafeHttp.cameraSoap(
                    camera.host,
                    "application/soap+xml; charset=utf-8; action=\"$namespace/$operation\"",
                    envelope.toByteArray(Charsets.UTF_8),
                    sockets,
                )
            if (answer.status != 200) throw CameraFailure("ONVIF request failed. Check the local Camera Account and camera clock.")
            val response = answer.bytes ?: throw CameraFailure("Empty camera response.")
            val text = String(response, Charsets.UTF_8)
            // These checks reject the bytes before any parser sees them. A zero byte, or any
            // DOCTYPE or ENTITY text, ends the request.
            if (response.contains(0) || text.contains("<!DOCTYPE") || text.contains("<!ENTITY")) {
                throw CameraFailure("Camera returned an unsafe XML document.")
            }
            val factory =
                DocumentBuilderFactory.newInstance().apply {
                    isNamespaceAware = true
                    isExpandEntityReferences = false
                }
            val parsed =
                factory.newDocumentBuilder().apply {
                    // Any external entity reference fails parsing. The SAXException is then
                    // reported as the generic unreachable message below.
                    setEntityResolver { _, _ -> throw SAXException("External entities are disabled") }
                }.parse(ByteArrayInputStream(response))
            // A SOAP Fault anywhere in the reply becomes the unsupported-operation message,
            // whatever the fault's actual reason.
            if (parsed.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Fault").length > 0) {
                throw CameraFailure("This camera firmware does not support that ONVIF operation.")
            }
            return parsed
        } catch (failure: CameraFailure) {
            // CameraFailure is rethrown so its specific message survives. Every other exception,
            // such as I/O or parse errors, is reported as a connectivity problem.
            throw failure
        } catch (error: Exception) {
            throw CameraFailure("Cannot reach the camera. Check Wi-Fi, its address and local Camera Account.")
        }
    }

    // Looks only in the device namespace. A missing element gives an empty string, and longer text
    // is cut to 120 characters.
    private fun text(document: Document, name: String): String =
        document.getElementsByTagNameNS(DEVICE, name).item(0)?.textContent.orEmpty().take(120)

    // The ampersand is replaced first so that later entities are not escaped twice. For example,
    // "a<b" becomes "a&lt;b", not "a&amp;lt;b".
    private fun xml(value: String): String =
        value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")

    companion object {
        // The absolute position space that moveTo, aimAt, goTo, positionSupported and
        // parsePosition use or require.
        private const val POSITION =
            "http://www.onvif.org/ver10/tptz/PanTiltSpaces/PositionGenericSpace"
        // Requires a PanTilt element whose space is POSITION, or blank when
        // controls.absoluteSpaceUnambiguous is true. x and y must parse as doubles and be
        // permitted by controls. For example, a blank space with an ambiguous default throws, and
        // so does x="abc".
        internal fun parsePosition(
            document: Document,
            controls: CameraControls,
        ): Position {
            val pan =
                document.getElementsByTagNameNS(SCHEMA, "PanTilt").item(0) as? Element
                    ?: throw CameraFailure("Camera did not report its position. Food view was not saved.")
            // A blank space means the device default, accepted only when it is unambiguous.
            if ((pan.getAttribute("space").isNotBlank() && pan.getAttribute("space") != POSITION) ||
                (pan.getAttribute("space").isBlank() && !controls.absoluteSpaceUnambiguous)
            ) {
                throw CameraFailure("Camera position space is not supported for a saved food view.")
            }
            val x = pan.getAttribute("x").toDoubleOrNull()
            val y = pan.getAttribute("y").toDoubleOrNull()
            if (x == null || y == null || !controls.permitsAbsolute(x, y)) {
                throw CameraFailure("Camera returned an invalid absolute position.")
            }
            return Position(x, y)
        }
        // Namespaces used for the t prefix in call and for element lookups in the replies. MEDIA
        // and DEVICE are version 1.0, while PTZ is version 2.0.
        const val DEVICE = "http://www.onvif.org/ver10/device/wsdl"
        const val MEDIA = "http://www.onvif.org/ver10/media/wsdl"
        const val PTZ = "http://www.onvif.org/ver20/ptz/wsdl"
        const val SCHEMA = "http://www.onvif.org/ver10/schema"
    }
}
