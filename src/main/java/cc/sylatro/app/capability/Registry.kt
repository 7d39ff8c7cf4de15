package cc.sylatro.app.capability

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.adb.AdbModule
import cc.sylatro.app.api.CapInfo
import cc.sylatro.app.appdevices.AppDeviceModule
import cc.sylatro.app.capture.CapturesModule
import cc.sylatro.app.feedback.FeedbackModule
import cc.sylatro.app.interact.InteractionModule
import cc.sylatro.app.judgment.JudgmentModule
import cc.sylatro.app.lan.LanModule
import cc.sylatro.app.lancamera.CameraAudioModule
import cc.sylatro.app.lancamera.LanCameraModule
import cc.sylatro.app.listen.SoundsModule
import cc.sylatro.app.listen.WakeWordsModule
import cc.sylatro.app.outbound.OutboundModule
import cc.sylatro.app.ownerapi.OwnerFeaturesModule
import cc.sylatro.app.planned.ClipboardModule
import cc.sylatro.app.planned.ControlsModule
import cc.sylatro.app.planned.GalleryVideoModule
import cc.sylatro.app.planned.HealthModule
import cc.sylatro.app.planned.NotificationsModule
import cc.sylatro.app.planned.OcrModule
import cc.sylatro.app.planned.PhoneModule
import cc.sylatro.app.planned.RingModule
import cc.sylatro.app.planned.ScreenShareModule
import cc.sylatro.app.planned.SensorsModule
import cc.sylatro.app.planned.TorchModule
import cc.sylatro.app.planned.TransferModule
import cc.sylatro.app.planned.UsageModule
import cc.sylatro.app.planned.VideoModule
import cc.sylatro.app.schedule.ScheduleModule
import cc.sylatro.app.tour.TourModule
import cc.sylatro.app.watch.WatchModule
import cc.sylatro.app.weather.WeatherModule

import kotlinx.coroutines.sync.Mutex

// ════════════════════════════════════════════════════════════════════════════
//  Registry
// ════════════════════════════════════════════════════════════════════════════

class Registry(app: BridgeApp) {
    /**
     * These are declared above modules because CameraModule and MicModule receive this registry
     * while it is still being built. Property initializers run top to bottom, so moving these
     * below could let those modules read them as null.
     */
    val cameraLock = Mutex()
    val micLock = Mutex()
    /**
     * CameraArm gets the same cameraLock instance the registry exposes, not a separate Mutex.
     */
    internal val cameraArm = CameraArm(cameraLock)

    /**
     * caps() reports modules in this order. Several entries share a class and differ only by their
     * string argument. byId returns the first module whose id matches, so an earlier entry shadows
     * a later one with the same id.
     */
    val modules: List<Capability> = listOf(
        OwnerFeaturesModule(app),
        AppDeviceModule(app),
        LanModule(app, "lan_discovery"),
        LanModule(app, "lan_enrollment"),
        LanModule(app, "lan_control"),
        CameraAudioModule(app, "lan_camera_audio"),
        CameraAudioModule(app, "lan_camera_speaker"),
        LanCameraModule(app),
        StatusModule(app),
        CameraModule(app, this),
        MicModule(app, this),
        WakeWordsModule(app),
        SoundsModule(app),
        GalleryModule(app),
        ScreenModule(app),
        LogModule(app),
        FeedbackModule(app),
        JudgmentModule(app),
        WatchModule(app),
        OutboundModule(app),
        InteractionModule(app),
        LocationModule(app),
        WeatherModule(app),
        SpeakerModule(app),
        TourModule(app),
        ScreenShareModule(app),
        PhoneModule(app),
        ControlsModule(app),
        TorchModule(app),
        RingModule(app),
        SensorsModule(app),
        UsageModule(app),
        NotificationsModule(app),
        HealthModule(app),
        TransferModule(app, "files"),
        TransferModule(app, "shares"),
        TransferModule(app, "downloads"),
        ClipboardModule(app),
        VideoModule(app),
        GalleryVideoModule(app),
        OcrModule(app),
        AppSettingsModule(app),
        ScheduleModule(app),
        CapturesModule(app),
        AdbModule(app),
    )

    fun caps(): List<CapInfo> = modules.map { it.status() }
    /**
     * Modules with a null switchKey cannot be turned on or off, so they are left out.
     */
    fun switchable(): List<Capability> = modules.filter { it.switchKey != null }
    /**
     * Returns null when no module has the id.
     */
    fun byId(id: String): Capability? = modules.firstOrNull { it.id == id }
}
