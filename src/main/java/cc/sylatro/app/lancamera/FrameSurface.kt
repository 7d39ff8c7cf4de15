/*
 * Offers an Android Surface that a video producer can render into, and turns the second frame it
 * receives into a 640x360 Bitmap delivered through `result`. All EGL and GL work runs on one
 * private HandlerThread: setup, the frame callback and teardown are each posted to its handler, so
 * the GL context stays current on the thread that uses it. The intended order is create(), hand
 * the Surface to the producer, await result, then close(). Because close() quits the thread, an
 * instance serves one capture only.
 */
package cc.sylatro.app.lancamera

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class FrameSurface {
    /**
     * Started at construction. Every GL call below must run on this thread.
     */
    private val thread = HandlerThread("lan-camera-frame").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Completed once, either with the flipped Bitmap or with a CameraFailure. Nothing in this
     * class completes it if fewer than two frames arrive.
     */
    val result = CompletableDeferred<Bitmap>()
    private var surface: Surface? = null
    private var display = EGL14.EGL_NO_DISPLAY
    private var context = EGL14.EGL_NO_CONTEXT
    private var window = EGL14.EGL_NO_SURFACE
    private var texture: SurfaceTexture? = null
    private var program = 0
    private var frames = 0
    /**
     * The readback size is half of the 1280x720 buffer set at 254, so drawing the frame into this
     * pbuffer scales it down.
     */
    private val width = 640
    private val height = 360

    /**
     * Suspends until the posted setup finishes. If any step throws, including a failed check(),
     * the caller gets a CameraFailure instead of a Surface.
     */
    suspend fun create(): Surface {
        val ready = CompletableDeferred<Surface>()
        handler.post {
            try {
                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
                val version = IntArray(2)
                check(EGL14.eglInitialize(display, version, 0, version, 1))
                val configs = arrayOfNulls<EGLConfig>(1)
                val count = IntArray(1)
                // Asks for one ES2-capable pbuffer config with 8 bits per RGBA channel, which
                // matches the GL_RGBA/UNSIGNED_BYTE readback in read().
                check(
                    EGL14.eglChooseConfig(
                        display,
                        intArrayOf(
                            EGL14.EGL_RENDERABLE_TYPE,
                            EGL14.EGL_OPENGL_ES2_BIT,
                            EGL14.EGL_SURFACE_TYPE,
                            EGL14.EGL_PBUFFER_BIT,
                            EGL14.EGL_RED_SIZE, 8,
                            EGL14.EGL_GREEN_SIZE, 8,
                            EGL14.EGL_BLUE_SIZE, 8,
                            EGL14.EGL_ALPHA_SIZE, 8,
                            EGL14.EGL_NONE,
                        ),
                        0,
                        configs,
                        0,
                        1,
                        count,
                        0,
                    )
                )
                context = EGL14.eglCreateContext(
                    display,
                    configs[0],
                    EGL14.EGL_NO_CONTEXT,
                    intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE),
                    0,
                )
                // An offscreen pbuffer sized to the readback stands in for a window, since nothing
                // is shown on screen.
                window = EGL14.eglCreatePbufferSurface(
                    display,
                    configs[0],
                    intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE),
                    0,
                )
                // The context must be current on this thread before any GLES20 call here, in the
                // frame listener, or in close().
                check(EGL14.eglMakeCurrent(display, window, window, context))
                val textures = IntArray(1)
                GLES20.glGenTextures(1, textures, 0)
                // SurfaceTexture needs an external OES texture, and the fragment shader samples it
                // through samplerExternalOES.
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
                GLES20.glTexParameteri(
                    GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR,
                )
                GLES20.glTexParameteri(
                    GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR,
                )
                GLES20.glTexParameteri(
                    GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE,
                )
                GLES20.glTexParameteri(
                    GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE,
                )
                // The vertex shader passes clip-space positions through and maps uv by the
                // SurfaceTexture transform. The fragment shader samples the external image at the
                // mapped coordinate.
                program = GLES20.glCreateProgram()
                GLES20.glAttachShader(
                    program,
                    shader(
                        GLES20.GL_VERTEX_SHADER,
                        "attribute vec4 p; attribute vec4 uv; uniform mat4 transform; varying vec2 tex; void main(){gl_Position=p;tex=(transform*uv).xy;}",
                    ),
                )
                GLES20.glAttachShader(
                    program,
                    shader(
                        GLES20.GL_FRAGMENT_SHADER,
                        "#extension GL_OES_EGL_image_external : require\nprecision mediump float; uniform samplerExternalOES image; varying vec2 tex; void main(){gl_FragColor=texture2D(image,tex);}",
                    ),
                )
                GLES20.glLinkProgram(program)
                val frameTexture = SurfaceTexture(textures[0])
                frameTexture.setDefaultBufferSize(1280, 720)
                // The listener is registered with this handler, so it runs on the GL thread where
                // the context is current.
                frameTexture.setOnFrameAvailableListener({ frame ->
                    try {
                        frame.updateTexImage()
                        // The first frame is latched but skipped. On the second (frames=2) the
                        // image is read once, and later frames are still latched but ignored
                        // because result is already complete.
                        if (++frames >= 2 && !result.isCompleted) {
                            result.complete(read(frame))
                        }
                    } catch (e: Exception) {
                        // A read failure after result is already complete has no effect, since
                        // completeExceptionally does nothing then.
                        result.completeExceptionally(
                            CameraFailure("Could not decode a camera frame."),
                        )
                    }
                }, handler)
                texture = frameTexture
                val targetSurface = Surface(frameTexture)
                surface = targetSurface
                // ready completes only after the listener and texture are in place, so frames
                // cannot arrive before they can be handled.
                ready.complete(targetSurface)
            } catch (e: Exception) {
                ready.completeExceptionally(
                    CameraFailure("This device could not prepare the camera video decoder."),
                )
            }
        }
        return ready.await()
    }

    /**
     * Draws the latched frame as a full-viewport quad into the pbuffer, reads the pixels back and
     * returns them as a Bitmap flipped to top-down order.
     */
    private fun read(frame: SurfaceTexture): Bitmap {
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(program)
        val transform = FloatArray(16)
        // The SurfaceTexture matrix maps the 0..1 quad coordinates onto the valid region and
        // orientation of the latched image.
        frame.getTransformMatrix(transform)
        GLES20.glUniformMatrix4fv(
            GLES20.glGetUniformLocation(program, "transform"),
            1,
            false,
            transform,
            0,
        )
        // The four corners, in triangle-strip order, cover clip space -1..1. The uv values give
        // the matching 0..1 corner for each vertex.
        attr("p", floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
        attr("uv", floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))
        // Sampler unit 0 is used because the texture was bound while texture unit 0 was active.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "image"), 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // 640 * 360 * 4 bytes = 921,600, one RGBA byte quad per pixel.
        val pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        GLES20.glReadPixels(
            0,
            0,
            width,
            height,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            pixels,
        )
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // ARGB_8888 keeps its bytes in R,G,B,A order in memory, so the GL_RGBA bytes copy across
        // unchanged.
        bitmap.copyPixelsFromBuffer(pixels)
        // glReadPixels returns rows bottom-up, and scaling y by -1 restores top-down order.
        val matrix = Matrix().apply { setScale(1f, -1f) }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false)
        // createBitmap can return its source unchanged, so the source is recycled only when a
        // distinct copy was made.
        if (rotated !== bitmap) {
            bitmap.recycle()
        }
        return rotated
    }

    /**
     * Feeds two floats per vertex, tightly packed (stride 0). The position is reset to 0 so GL
     * reads from the first value.
     */
    private fun attr(name: String, values: FloatArray) {
        val buffer = ByteBuffer.allocateDirect(values.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        buffer.put(values)
        buffer.position(0)
        val location = GLES20.glGetAttribLocation(program, name)
        GLES20.glEnableVertexAttribArray(location)
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer)
    }

    private fun shader(type: Int, source: String): Int =
        GLES20.glCreateShader(type).also {
            GLES20.glShaderSource(it, source)
            GLES20.glCompileShader(it)
        }

    /**
     * Posts teardown to the GL thread. The finally block quits the thread and signals completion
     * even if a release throws. NonCancellable makes the caller wait for teardown even when its
     * own coroutine is cancelled.
     */
    suspend fun close() {
        val cleaned = CompletableDeferred<Unit>()
        handler.post {
            try {
                surface?.release()
                texture?.release()
                // EGL objects are torn down only when setup got as far as obtaining a display.
                if (display != EGL14.EGL_NO_DISPLAY) {
                    if (program != 0) GLES20.glDeleteProgram(program)
                    // Unbinding the context first lets the surface and context be destroyed while
                    // no longer current.
                    EGL14.eglMakeCurrent(
                        display,
                        EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT,
                    )
                    EGL14.eglDestroySurface(display, window)
                    EGL14.eglDestroyContext(display, context)
                    EGL14.eglTerminate(display)
                }
            } finally {
                thread.quitSafely()
                cleaned.complete(Unit)
            }
        }
        withContext(NonCancellable) { cleaned.await() }
    }
}
