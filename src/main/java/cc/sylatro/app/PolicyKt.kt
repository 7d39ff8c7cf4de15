/*
 * Formats a byte array as lowercase hexadecimal text, two digits per byte.
 */
package cc.sylatro.app

/**
 * Negative bytes print unsigned, so -1 gives "ff", not "-1".
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
