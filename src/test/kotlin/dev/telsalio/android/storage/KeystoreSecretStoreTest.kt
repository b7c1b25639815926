/*
 * Writes a secret through KeystoreSecretStore with StandInAndroidKeyStore and checks the file,
 * reading it back under the right alias and under another one.
 */
package dev.telsalio.android.storage

import dev.telsalio.stubs.StandInAndroidKeyStore
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeystoreSecretStoreTest {
    @Test
    fun keepsTheSecretEncryptedAndOnlyUnderItsOwnAlias() {
        StandInAndroidKeyStore.install()
        val file = File(Files.createTempDirectory("vault").toFile(), "session.json")
        assertTrue(KeystoreSecretStore(file, "session-key").write("refresh-123"))
        // The stored JSON carries an "iv" field and never the plain secret.
        assertNotEquals(-1, file.readText().indexOf("\"iv\""))
        assertEquals(-1, file.readText().indexOf("refresh-123"))

        // A new instance reads the value back, so it comes from the file and not from memory.
        assertEquals("refresh-123", KeystoreSecretStore(file, "session-key").read())
        // The alias is bound in: under another alias the same file does not decrypt.
        assertNull(KeystoreSecretStore(file, "other-key").read())
    }
}
