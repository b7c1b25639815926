package dev.telsalio.android.storage

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.GeneralSecurityException
import java.security.KeyStore

/**
 * Cleans up data left behind by older TelsaLio versions: secrets and spend kept in plain JSON
 * files in [filesDirectory], and a key in the Android Keystore.
 */
class LegacyDataCleaner(
    private val filesDirectory: File,
    private val log: (String) -> Unit = {},
) {

    /** Deletes old files and the Keystore key. Always safe to re-run (idempotent). */
    fun clean() {
        // Each file is tried on its own, so one failed delete is logged and the rest are still
        // attempted.
        LEGACY_FILES.forEach { name ->
            try {
                // deleteIfExists returns quietly when the file is absent, so a second run changes
                // nothing.
                Files.deleteIfExists(File(filesDirectory, name).toPath())
            } catch (exception: IOException) {
                log("An old file could not be deleted: ${exception.javaClass.simpleName}")
            }
        }
        // Keystore errors are logged and swallowed, so clean() never throws from this step.
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            // An AndroidKeyStore instance must be loaded, with no input stream, before any alias
            // lookup.
            keyStore.load(null)
            // When the alias is absent, nothing is deleted and nothing is logged.
            if (keyStore.containsAlias(LEGACY_KEY_ALIAS)) {
                keyStore.deleteEntry(LEGACY_KEY_ALIAS)
            }
        } catch (exception: GeneralSecurityException) {
            log("The old Keystore key could not be deleted: ${exception.javaClass.simpleName}")
        } catch (exception: IOException) {
            log("The old Keystore key could not be deleted: ${exception.javaClass.simpleName}")
        }
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"

        const val LEGACY_KEY_ALIAS = "game-dub-secrets"

        val LEGACY_FILES = listOf(
            "secrets.json",
            "secrets.json.tmp",
            "spend.json",
            "spend.json.tmp",
        )
    }
}
