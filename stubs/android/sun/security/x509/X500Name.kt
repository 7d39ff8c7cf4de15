/*
 * Stand-in for android.sun.security.x509.X500Name (Android-internal, not in the SDK jar and not served by a
 * registry). Only what adb/AdbClient uses: a distinguished name given as text, such as "CN=Sylatro".
 */
package android.sun.security.x509

/** An X.500 distinguished name in RFC 2253 text form. */
class X500Name(val name: String) {
    override fun toString() = name
}
