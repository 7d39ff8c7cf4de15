package cc.sylatro.app.update

import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/*
 * What Android's own APK parsing and signature verification (PackageManager.getPackageArchiveInfo with
 * GET_SIGNING_CERTIFICATES, run unchanged from android-all) needs of the phone and the Robolectric host lacks on a JVM.
 * A test class takes them with @Config(shadows = [...]).
 */

/** Android's own SigningInfo: Robolectric's shadow answers only what a test set on it, never a parsed APK's signers. */
@Implements(SigningInfo::class)
class AndroidSigningInfo

/**
 * Android maps an APK's signed regions into a libcore DirectByteBuffer to digest them; OpenJDK has no such
 * constructor. The same bytes are read from the same file descriptor instead and fed to Android's digester.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ReadFileDataSource {
    @RealObject lateinit var real: Any

    private fun field(name: String) = real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real)

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int) {
        val buf = ByteBuffer.allocate(size)
        val channel = FileInputStream(field("mFd") as FileDescriptor).channel
        val start = field("mFilePosition") as Long + offset
        while (buf.hasRemaining()) if (channel.read(buf, start + buf.position()) < 0) throw java.io.EOFException()
        buf.flip()
        Class.forName("android.util.apk.DataDigester", false, real.javaClass.classLoader)
            .getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(md, buf)
    }
}

/** The phone's downloaded files are not on an incremental file system (Robolectric cannot read a descriptor's number on JDK 17). */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class PlainFileSystem {
    companion object {
        @JvmStatic @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor): Boolean = false
    }
}
