/*
 * Stand-in for android.sun.security.x509.CertAndKeyGen (Android-internal, not in the SDK jar and not served by a
 * registry). Only what adb/AdbClient uses: make a key pair and a self-signed X.509 v3 certificate for it. The
 * certificate is built with BouncyCastle's ASN.1 classes (bcprov, already a dependency) and signed with the JCA.
 */
package android.sun.security.x509

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator

/** Generates a [keyType] key pair and certificates signed with [sigAlg] (such as "SHA512withRSA"). */
class CertAndKeyGen(private val keyType: String, private val sigAlg: String) {
    private var pair: KeyPair? = null

    /** Makes a new key pair of [bits] bits. */
    fun generate(bits: Int) {
        pair = KeyPairGenerator.getInstance(keyType).apply { initialize(bits, SecureRandom()) }.generateKeyPair()
    }

    val privateKey: PrivateKey get() = checkNotNull(pair) { "generate() first" }.private
    val publicKey: PublicKey get() = checkNotNull(pair) { "generate() first" }.public

    /** A certificate for the public key, issued by and to [name], valid from now for [validitySeconds]. */
    fun getSelfCertificate(name: X500Name, validitySeconds: Long): X509Certificate {
        val now = System.currentTimeMillis()
        val algorithm = AlgorithmIdentifier(signatureOid(), DERNull.INSTANCE)
        val subject = org.bouncycastle.asn1.x500.X500Name(name.name)
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(BigInteger(63, SecureRandom())))
            setIssuer(subject)
            setSubject(subject)
            setStartDate(Time(Date(now)))
            setEndDate(Time(Date(now + validitySeconds * 1000)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey.encoded))
            setSignature(algorithm)
        }.generateTBSCertificate()
        val signature = Signature.getInstance(sigAlg).run {
            initSign(privateKey)
            update(tbs.getEncoded(ASN1Encoding.DER))
            sign()
        }
        val certificate = DERSequence(ASN1EncodableVector().apply {
            add(tbs); add(algorithm); add(DERBitString(signature))
        }).getEncoded(ASN1Encoding.DER)
        return CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(certificate)) as X509Certificate
    }

    private fun signatureOid() = when (sigAlg.uppercase()) {
        "SHA256WITHRSA" -> PKCSObjectIdentifiers.sha256WithRSAEncryption
        "SHA384WITHRSA" -> PKCSObjectIdentifiers.sha384WithRSAEncryption
        "SHA512WITHRSA" -> PKCSObjectIdentifiers.sha512WithRSAEncryption
        else -> throw IllegalArgumentException("Unsupported signature algorithm $sigAlg")
    }
}
