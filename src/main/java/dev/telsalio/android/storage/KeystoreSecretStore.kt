/*
 * Values pass from write through encrypt and persist, and from read through loaded and decrypt.
 * Both paths use keystoreKey, which creates the key on first use. Every public call holds lock,
 * which guards plain and isLoaded together. Failures are logged by exception class only and come
 * back as false or null.
 */
package dev.telsalio.android.storage

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import dev.telsalio.account.SecretVault
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps one secret in a file, encrypted with AES-GCM under a key held in the
 * Android Keystore. The key alias is bound in as associated data, so the
 * stored secret only decrypts under that alias.
 *
 * Nothing is read until [read] is first called, and the result is then cached.
 */
class KeystoreSecretStore(
    private val file: File,
    private val keyAlias: String,
    private val log: (String) -> Unit = {},
) : SecretVault {
    private val lock = Any()
    // True once the file has been tried, or after a write or delete, so later reads return plain
    // without touching the disk.
    private var isLoaded = false
    private var plain: String? = null

    override fun read(): String? = synchronized(lock) { loaded() }

    // The cache changes only after the file has been replaced. A failed write therefore leaves the
    // previous value both on disk and in memory.
    override fun write(value: String): Boolean = synchronized(lock) {
        try {
            persist(encrypt(value))
            plain = value
            isLoaded = true
            true
        } catch (error: GeneralSecurityException) {
            log("The secret could not be encrypted: ${error.javaClass.simpleName}")
            false
        } catch (error: IOException) {
            log("The secret could not be written: ${error.javaClass.simpleName}")
            false
        }
    }

    // A missing file still counts as success. The cache becomes null without the file being read.
    override fun delete(): Boolean = synchronized(lock) {
        try {
            Files.deleteIfExists(file.toPath())
            plain = null
            isLoaded = true
            true
        } catch (error: IOException) {
            log("The secret could not be deleted: ${error.javaClass.simpleName}")
            false
        }
    }

    private fun loaded(): String? {
        if (isLoaded) return plain
        // Any failure leaves no secret at all rather than a partial one.
        isLoaded = true
        // Because isLoaded is already set, a missing or unreadable file is not tried again, and
        // reads stay null until write or delete replaces the cache.
        if (!file.exists()) return null
        plain = try {
            val stored = JSONObject(file.readText(Charsets.UTF_8))
            // The file holds a JSON object with Base64 "iv" and "data" strings, both written
            // without line breaks.
            decrypt(
                stored.getString(IV_FIELD),
                stored.getString(DATA_FIELD),
            )
        } catch (error: GeneralSecurityException) {
            log("The stored secret could not be decrypted: ${error.javaClass.simpleName}")
            null
        } catch (error: IllegalArgumentException) {
            log("The stored secret has a bad encoding")
            null
        } catch (error: IOException) {
            log("The secret file could not be read: ${error.javaClass.simpleName}")
            null
        } catch (error: JSONException) {
            log("The secret file is damaged")
            null
        }
        return plain
    }

    private fun persist(sealed: JSONObject) {
        // The sibling .tmp file is synced before the atomic move, so the target holds either the
        // old or the new complete content, never a half-written one.
        val temporary = File(file.parentFile, file.name + ".tmp")
        temporary.outputStream().use { stream ->
            stream.write(sealed.toString().toByteArray(Charsets.UTF_8))
            stream.fd.sync()
        }
        Files.move(
            temporary.toPath(),
            file.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    private fun encrypt(value: String): JSONObject {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the provider picks a fresh one. It is read back from cipher.iv and
        // stored beside the ciphertext, because decrypt needs it.
        cipher.init(Cipher.ENCRYPT_MODE, keystoreKey())
        cipher.updateAAD(keyAlias.toByteArray(Charsets.UTF_8))
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return JSONObject()
            .put(IV_FIELD, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put(DATA_FIELD, Base64.encodeToString(encrypted, Base64.NO_WRAP))
    }

    private fun decrypt(iv: String, data: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The data ends with the GCM tag, so a changed byte or a different alias fails with
        // AEADBadTagException, a GeneralSecurityException that loaded catches.
        cipher.init(
            Cipher.DECRYPT_MODE,
            keystoreKey(),
            GCMParameterSpec(TAG_BITS, Base64.decode(iv, Base64.NO_WRAP)),
        )
        cipher.updateAAD(keyAlias.toByteArray(Charsets.UTF_8))
        return String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), Charsets.UTF_8)
    }

    private fun keystoreKey(): SecretKey {
        val keys = KeyStore.getInstance(ANDROID_KEYSTORE)
        // The Android Keystore must be loaded before it can be queried; the null argument means no
        // stream or password is used.
        keys.load(null)
        (keys.getKey(keyAlias, null) as? SecretKey)?.let { return it }

        // This is reached only when the alias holds no secret key. A newly generated key cannot
        // decrypt a file sealed under an earlier one, so such a read logs a decryption failure and
        // returns null.
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE,
        )
        // The key is limited to GCM without padding, which matches TRANSFORMATION, and to
        // encrypting and decrypting under a 256-bit size.
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_BITS)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_BITS = 256
        const val TAG_BITS = 128
        const val IV_FIELD = "iv"
        const val DATA_FIELD = "data"
    }
}
