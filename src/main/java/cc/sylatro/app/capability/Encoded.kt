package cc.sylatro.app.capability

/** Encoded bytes with their dimensions and MIME type. */
class Encoded(val bytes: ByteArray, val width: Int, val height: Int, val mime: String)
