/*
 * A stand-in for the phone's Android keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" whose keys live in this process's memory. It offers the KeyStore and the AES
 * KeyGenerator that the app asks for; the app's ciphers then run on the JDK's own AES. Installed by
 * the tests and the start command; not part of the app.
 */
package stubs.device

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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    /** The keys by alias, as the device would keep them across restarts of the app's activities. */
    internal val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(LinkedHashMap())

    /** Registers the provider once per JVM. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(KeystoreProvider())
    }

    /** Forgets every key, as a wiped device would. */
    fun wipe() = keys.clear()

    const val NAME = "AndroidKeyStore"
}

private class KeystoreProvider : Provider(AndroidKeyStoreStandIn.NAME, "1.0", "In-memory stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", DeviceKeyStore::class.java.name)
        put("KeyGenerator.AES", DeviceAesKeyGenerator::class.java.name)
    }
}

class DeviceKeyStore : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as? SecretKey ?: throw java.security.KeyStoreException("Only secret keys")
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw java.security.KeyStoreException("Not supported")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw java.security.KeyStoreException("Not supported")
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = alias in keys
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

class DeviceAesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 256
    private var random = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        // A KeyGenParameterSpec, read by name: the spec's class may come from another class loader.
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        if (size > 0) bits = size
        if (random != null) this.random = random
    }
    override fun engineInit(random: SecureRandom?) = throw java.security.InvalidAlgorithmParameterException("A key spec with an alias is needed")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw java.security.InvalidAlgorithmParameterException("A key spec with an alias is needed")
    override fun engineGenerateKey(): SecretKey {
        val name = alias ?: throw IllegalStateException("Not initialised")
        val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
        AndroidKeyStoreStandIn.keys[name] = key
        return key
    }
}
