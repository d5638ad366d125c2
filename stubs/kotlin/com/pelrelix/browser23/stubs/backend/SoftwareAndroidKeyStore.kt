/*
 * Keeps every key in one process-wide in-memory map shared by the KeyStore Spi and the AES
 * generator, so unlike Android's AndroidKeyStore nothing survives the process, keys come back as
 * plain SecretKeySpec objects whose bytes can be read, store and load do nothing, and passwords
 * are ignored.
 */
package com.pelrelix.browser23.stubs.backend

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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * STAND-IN for the device keystore.
 *
 * Software stand-in for Android's "AndroidKeyStore" JCA provider, for hosts that lack it (the JVM
 * under Robolectric). Serves exactly what androidx.security:security-crypto (MasterKey,
 * EncryptedSharedPreferences/EncryptedFile) and Tink's AndroidKeystoreKmsClient ask of it:
 *  - KeyStore type "AndroidKeyStore": load(null), containsAlias, getKey(alias, null), deleteEntry, aliases
 *  - KeyGenerator "AES" from provider "AndroidKeyStore": init(KeyGenParameterSpec), generateKey()
 *    stores the new key under spec.keystoreAlias (that is how the real one behaves).
 * Keys are plain SecretKeySpec("AES"), so the ordinary "AES/GCM/NoPadding" Cipher of the JVM (or
 * Conscrypt, which Robolectric installs first) encrypts with them. Keys live in memory only.
 */
class SoftwareAndroidKeyStore : Provider(NAME, "1.0", "Software AndroidKeyStore stand-in (not hardware backed)") {
    init {
        put("KeyStore.$NAME", Spi::class.java.name)
        // Only the KeyStore and an AES KeyGenerator are registered here, while Android's provider
        // also offers key pair generators and HMAC key generators.
        put("KeyGenerator.AES", AesKeyGen::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        internal val keys = ConcurrentHashMap<String, Pair<Key, Date>>()

        /** Registers the stand-in unless a real AndroidKeyStore is present. Safe to call repeatedly. */
        @JvmStatic fun installIfMissing(): Boolean {
            val existing = Security.getProvider(NAME)
            if (existing != null && existing.javaClass.name != SoftwareAndroidKeyStore::class.java.name) return false
            // a copy registered from another (Robolectric sandbox) class loader would not see our classes
            if (existing != null && existing.javaClass == SoftwareAndroidKeyStore::class.java) return true
            if (existing != null) Security.removeProvider(NAME)
            Security.addProvider(SoftwareAndroidKeyStore())
            return true
        }

        @JvmStatic fun clearKeys() = keys.clear()

        private fun specString(spec: AlgorithmParameterSpec?, getter: String): Any? =
            spec?.javaClass?.getMethod(getter)?.invoke(spec)
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded key entries")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificate entries")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    abstract class BaseKeyGen(private val algorithm: String, private val defaultBits: Int) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = defaultBits
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            throw IllegalStateException("init with a KeyGenParameterSpec")
        }
        /**
         * Only the alias and key size are read from the spec, so purposes, block modes and
         * user-authentication settings that Android enforces on every later use of the key have no
         * effect in this stub.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // android.security.keystore.KeyGenParameterSpec, read reflectively (class-loader neutral)
            alias = specString(params, "getKeystoreAlias") as String?
                ?: throw java.security.InvalidAlgorithmParameterException("need a KeyGenParameterSpec")
            val size = specString(params, "getKeySize") as Int
            bits = if (size > 0) size else defaultBits
            if (random != null) this.random = random
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw IllegalStateException("init with a KeyGenParameterSpec")
        }
        override fun engineGenerateKey(): SecretKey {
            val a = alias ?: throw IllegalStateException("not initialised")
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), algorithm)
            keys[a] = key to Date()
            return key
        }
    }

    class AesKeyGen : BaseKeyGen("AES", 256)
}
