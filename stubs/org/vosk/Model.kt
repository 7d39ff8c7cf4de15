// Stand-in for org.vosk.Model of Vosk's Android library (com.alphacephei:vosk-android), whose native
// recogniser and model can't be had here. It opens a model folder as the real one does (failing when
// it isn't there) and holds nothing else: recognition is the stand-in Recognizer's.
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) : AutoCloseable {
    val dir = File(path)

    init {
        if (!dir.isDirectory) throw IOException("Failed to create a model")
    }

    override fun close() {}
}
