/*
 * Checks that the app's string and plural resources load under Robolectric, and how language tags
 * map to interface languages.
 */
package dev.telsalio.android

import dev.telsalio.android.language.InterfaceLanguage
import dev.telsalio.android.language.announcementLanguage
import dev.telsalio.android.language.interfaceLanguageOf
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun stringsAndPluralsLoadFromTheAppResources() {
        val resources = RuntimeEnvironment.getApplication().resources
        assertEquals("TelsaLio", resources.getString(R.string.app_name))
        // The count 5 selects the plural form, and the second 5 fills its placeholder.
        assertEquals("5 days", resources.getQuantityString(R.plurals.paywall_period_days, 5, 5))
    }

    @Test
    fun interfaceLanguageFollowsTheFirstTag() {
        // As asserted here, an English first tag gives English, a French first tag gives Russian,
        // and a blank first tag gives System even when English follows.
        assertEquals(InterfaceLanguage.English, interfaceLanguageOf("en-GB,fr"))
        assertEquals(InterfaceLanguage.Russian, interfaceLanguageOf("fr,en"))
        assertEquals(InterfaceLanguage.System, interfaceLanguageOf(" ,en"))
        assertEquals("ru", announcementLanguage("", "de"))
    }
}
