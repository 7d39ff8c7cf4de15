package cc.sylatro.app.dog

import cc.sylatro.app.capability.ImageUtil
import java.io.File

/** The portal's photo bytes for a captured image file. */
internal suspend fun photoBytes(file: File): ByteArray =
    ImageUtil.prepare(file.readBytes(), "image/jpeg", DogMonitor.PHOTO).bytes
