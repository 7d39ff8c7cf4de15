package cc.sylatro.app.ui

import android.Manifest
import android.content.ComponentName
import android.content.pm.ServiceInfo
import cc.sylatro.app.AppStart
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.xmlpull.v1.XmlPullParser
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The built manifest, as Android reads it, carries what the code asks of it (its API 30+ parts too). */
@RunWith(RobolectricTestRunner::class)
class ManifestTest {

    @Test
    fun theListenerServiceMayTakeTheTypesItStartsWith() {
        val app = RuntimeEnvironment.getApplication()
        // The app's compiled manifest, read as the package parser reads it.
        val xml = app.assets.apkAssets.first { it.assetPath.endsWith(".ap_") }.openXml("AndroidManifest.xml")
        while (!(xml.next() == XmlPullParser.START_TAG && xml.name == "application")) continue
        val rules = (0 until xml.attributeCount).single { xml.getAttributeNameResource(it) == android.R.attr.dataExtractionRules }
        assertEquals(R.xml.data_extraction_rules, xml.getAttributeResourceValue(rules, 0))

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        AppStart.start().use { run ->
            val asked = run.service!!.foregroundServiceType
            val declared = app.packageManager.getServiceInfo(ComponentName(app, BridgeService::class.java), 0)
                .foregroundServiceType
            assertTrue(run.app.listener.value.cameraReady && run.app.listener.value.micReady)
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                asked and (ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE))
            assertEquals("types asked ${Integer.toHexString(asked)}, declared ${Integer.toHexString(declared)}",
                asked, asked and declared)
        }
    }
}
