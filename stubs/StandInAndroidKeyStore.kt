// Stand-in for the Android Keystore, for tests and the start command: Robolectric has no
// "AndroidKeyStore" provider, so install() registers a plain java.security.Provider under that name
// whose KeyStore and AES KeyGenerator (taking a KeyGenParameterSpec) keep the keys in memory for the
// process. The keys are plain AES keys; the app's own Cipher code encrypts with them.
package dev.telsalio.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object StandInAndroidKeyStore {
    private const val NAME = "AndroidKeyStore"

    /** The keys by alias, shared by every KeyStore instance, as the device's keystore is. */
    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /** Registers the provider once. */
    @Synchronized
    fun install() {
        // Security is shared by the whole JVM: a provider left by another Robolectric sandbox gives way.
        if (Security.getProvider(NAME)?.javaClass?.classLoader == javaClass.classLoader) return
        Security.removeProvider(NAME)
        Security.addProvider(object : Provider(NAME, "1.0", "Stand-in Android Keystore") {
            init {
                put("KeyStore.$NAME", StandInKeyStoreSpi::class.java.name)
                put("KeyGenerator.AES", StandInAesKeyGeneratorSpi::class.java.name)
            }
        })
    }
}

class StandInKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = StandInAndroidKeyStore.keys

    /**
     * Any stream and password are ignored, whereas the real Android Keystore refuses a non-null
     * stream with IllegalArgumentException.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    /**
     * Each call gives the current time, not the time the key was stored, which the real keystore
     * reports.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
}

class StandInAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        // Only the alias and key size are taken from the spec; its purposes, block modes, paddings
        // and user-authentication rules, which the real keystore enforces on each use of the key,
        // bind nothing here.
        spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec expected")
    }
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec expected")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec expected")

    override fun engineGenerateKey(): SecretKey {
        val given = spec ?: throw IllegalStateException("Not initialised")
        // This provider is added last, so the platform's own AES generator answers here.
        val generator = KeyGenerator.getInstance("AES")
        generator.init(if (given.keySize > 0) given.keySize else 256)
        return generator.generateKey().also { StandInAndroidKeyStore.keys[given.keystoreAlias] = it }
    }
}
