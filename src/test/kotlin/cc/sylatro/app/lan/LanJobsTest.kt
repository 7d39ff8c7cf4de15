package cc.sylatro.app.lan

import android.util.Base64
import cc.sylatro.app.AppStart
import cc.sylatro.app.R
import cc.sylatro.app.texts
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The LAN jobs from the running program on the test network: the catalog and a brand logo, discovery of the
 * devices' stand-ins (shelly.lan, router.lan) and their listing (API and the network-devices screen), and a
 * device's enrollment, actions (the Shelly's relay, the router's DHCP leases) and removal.
 */
@RunWith(RobolectricTestRunner::class)
class LanJobsTest {
    /** The owner turns the LAN switches on; the host gives the phone's Wi-Fi the test network's LAN address. */
    private fun AppStart.lanOn() = apply {
        listOf("lan_discovery", "lan_enrollment", "lan_control").forEach { app.settings.setOn(it, true) }
        testhost.HostNetwork.install(app)
    }

    private fun ip(name: String) = InetAddress.getByName(name).hostAddress!!

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /** The stand-in relay's own state, asked over HTTP as any LAN client would. */
    private fun relayOn(channel: Int) = JSONObject(URL("http://shelly.lan/relay/$channel").readText()).getBoolean("ison")

    @Test
    fun theCatalogListsTheBrandsAndALogoComesWithItsHash() {
        AppStart.start().lanOn().use { run ->
            val catalog = run.json("GET", "/v1/lan/catalog")
            val brands = catalog.getJSONObject("brands").getJSONArray("brands").objects()
            assertTrue(brands.any { it.getString("id") == "shelly" })
            val logo = run.json("GET", "/v1/lan/brands/shelly/logo")
            val bytes = Base64.decode(logo.getString("data_base64"), Base64.DEFAULT)
            val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            assertEquals(logo.getString("sha256"), hash)
            val (status, raw) = run.call("GET", "/v1/lan/brands/shelly/logo?raw=1")
            assertEquals(200, status)
            assertTrue(raw.startsWith("<svg"))
            assertEquals(404, run.call("GET", "/v1/lan/brands/no-such-brand/logo").first)
        }
    }

    @Test
    fun discoverFindsTheStandInDevicesAndTheyAreListedAndShown() {
        AppStart.start().lanOn().use { run ->
            val shelly = ip("shelly.lan")
            val router = ip("router.lan")
            val report = run.json("POST", "/v1/lan/discover", """{"hosts":["$shelly"]}""")
            val methods = report.getJSONArray("methods").objects().associate { it.getString("method") to it }
            assertTrue(methods.toString(), listOf("mdns", "ssdp", "tcp_inventory").all { methods.getValue(it).getString("status") == "ok" })
            val seen = report.getJSONArray("observations").objects().map { it.getString("source") to it.getString("host") }
            assertTrue(seen.toString(), seen.containsAll(listOf("mdns" to shelly, "ssdp" to router, "tcp" to shelly)))
            val found = report.getJSONArray("devices").objects().associateBy { it.getString("host") }
            assertTrue(report.toString(), shelly in found && router in found)
            assertEquals("router", found.getValue(router).getString("type"))
            assertTrue(found.getValue(shelly).getJSONArray("services").objects().any { it.getString("id") == "_http._tcp." })
            assertEquals("shelly", found.getValue(shelly).getJSONObject("brand").getString("id"))

            val remembered = run.json("GET", "/v1/lan/discovered").getJSONArray("devices").objects().map { it.getString("host") }
            assertTrue(remembered.containsAll(listOf(shelly, router)))

            val activity = run.activity.get()
            activity.nav.navigate(R.id.networkDevices)
            run.pump(500)
            val shown = texts(activity.window.decorView)
            assertTrue(shown.toString(), shown.containsAll(listOf(shelly, router)))
        }
    }

    @Test
    fun anEnrolledDeviceActsOnTheStandInAndIsRemoved() {
        AppStart.start().lanOn().use { run ->
            val body = """{"host":"${ip("shelly.lan")}","adapter":"shelly_gen1","name":"Desk lamp","allow_http":true}"""
            val id = run.json("POST", "/v1/lan/devices/enroll", body).getString("id")
            assertEquals(listOf(id), run.json("GET", "/v1/lan/devices").getJSONArray("devices").objects().map { it.getString("id") })

            run.json("POST", "/v1/lan/devices/action", """{"device":"$id","action":"relay_on","channel":1}""")
            assertTrue(relayOn(1))
            run.json("POST", "/v1/lan/devices/action", """{"device":"$id","action":"relay_off","channel":1}""")
            assertFalse(relayOn(1))
            // A channel the device does not have changes nothing.
            assertEquals(422, run.call("POST", "/v1/lan/devices/action", """{"device":"$id","action":"relay_on","channel":3}""").first)

            val routerBody = """{"host":"${ip("router.lan")}","adapter":"openwrt_ubus","name":"Router","username":"root","password":"router-admin","allow_http":true}"""
            assertEquals(422, run.call("POST", "/v1/lan/devices/enroll", routerBody.replace("router-admin", "guess")).first)
            val routerId = run.json("POST", "/v1/lan/devices/enroll", routerBody).getString("id")
            val leases = run.json("POST", "/v1/lan/devices/action", """{"device":"$routerId","action":"dhcp_leases"}""")
                .getJSONObject("result").getJSONArray("leases").objects().map { it.getString("host") }
            assertTrue(leases.toString(), ip("shelly.lan") in leases)

            assertEquals(id, run.json("POST", "/v1/lan/devices/remove", """{"device":"$id"}""").getString("removed"))
            assertEquals(listOf(routerId), run.json("GET", "/v1/lan/devices").getJSONArray("devices").objects().map { it.getString("id") })
            assertEquals(404, run.call("POST", "/v1/lan/devices/action", """{"device":"$id","action":"status"}""").first)
        }
    }
}
