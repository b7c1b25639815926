/*
 * Checks the JSON stores. A profile store on a new file holds one built-in profile and keeps a
 * created profile and its region. A second store on the same file reads back the same summaries
 * and active profile. A file the store cannot parse makes it Unreadable; it refuses changes and
 * leaves the file as it was. The settings repository round-trips its values. On a damaged file it
 * keeps the defaults, applies an update in memory only and reports the save as failed.
 */
package dev.telsalio.session

import dev.telsalio.core.AppSettings
import dev.telsalio.core.PixelRect
import dev.telsalio.core.SubtitleAlignment
import dev.telsalio.core.SubtitleRegion
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StoresTest {
    @get:Rule val folder = TemporaryFolder()

    @Test fun profilesAreKeptAndReloaded() {
        val file = File(folder.root, "profiles.json")
        val store = JsonProfileStore(file, "GTA 6").apply { load() }
        val builtIn = store.summaries.value.single()
        assertTrue(builtIn.isBuiltIn)
        // create also makes the new profile active: the region saved next is found on it after
        // reload.
        assertEquals(SaveResult.Saved, store.create("Mine"))
        val region = SubtitleRegion(PixelRect(10, 600, 500, 90), 1280, 720, 0, 1f, 30f, SubtitleAlignment.Centered, 1L)
        assertEquals(SaveResult.Saved, store.saveRegion(region))

        val reloaded = JsonProfileStore(file, "GTA 6").apply { load() }
        assertEquals(store.summaries.value, reloaded.summaries.value)
        val active = (reloaded.state.value as ProfileState.Ready).profile
        assertEquals("Mine" to region, active.name to active.region)
        assertTrue(reloaded.delete(builtIn.id) is SaveResult.Failed)
    }

    @Test fun anUnreadableProfileFileIsNotOverwritten() {
        val file = File(folder.root, "profiles.json").apply { writeText("{broken") }
        val store = JsonProfileStore(file, "GTA 6").apply { load() }
        assertEquals(ProfileState.Unreadable, store.state.value)
        assertTrue(store.create("Mine") is SaveResult.Failed)
        assertEquals("{broken", file.readText())
    }

    @Test fun settingsAreKeptAndADamagedFileIsNotOverwritten() {
        val file = File(folder.root, "settings.json")
        val repository = SettingsRepository(JsonSettingsStore(file)).apply { load() }
        assertEquals(SaveResult.Saved, repository.update { it.copy(volume = 0.4, narratorEnabled = false) })
        val reloaded = SettingsRepository(JsonSettingsStore(file)).apply { load() }
        assertEquals(AppSettings(volume = 0.4, narratorEnabled = false), reloaded.settings.value)

        // Damaging the file after a good save checks that load() does not keep the earlier values.
        file.writeText("{broken")
        val damaged = SettingsRepository(JsonSettingsStore(file)).apply { load() }
        assertEquals(AppSettings(), damaged.settings.value)
        assertTrue(damaged.update { it.copy(volume = 0.1) } is SaveResult.Failed)
        assertEquals(0.1, damaged.settings.value.volume, 0.0)
        assertEquals("{broken", file.readText())
    }
}
