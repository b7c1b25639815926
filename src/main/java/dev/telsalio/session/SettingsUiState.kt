package dev.telsalio.session

import dev.telsalio.account.DayUsage
import dev.telsalio.core.RecognitionSettings
import dev.telsalio.core.SubtitleAlignment
import dev.telsalio.core.VoiceLanguage

/**
 * State shown by the Settings screen: the profiles to pick from, which one is
 * active, playback options, the cast, recognition and subtitle placement, and
 * any problem to report.
 */
data class SettingsUiState(
    val profiles: List<ProfileSummary>,
    val activeProfileId: String?,
    /** Playback speed as a multiplier. */
    val speed: Float,
    /** Smart-tempo toggle. */
    val isSmartTempoOn: Boolean,
    /** Narrator toggle. */
    val isNarratorOn: Boolean,
    /** Player volume as a whole percent. */
    val volumePercent: Int,
    /** Today's usage, or null when there is none to show. */
    val dayUsage: DayUsage?,
    val characters: List<CharacterView>,
    val recognition: RecognitionSettings?,
    val alignment: SubtitleAlignment?,
    val problem: SettingsProblem?,
    /** Languages offered for voicing. */
    val offeredLanguages: List<VoiceLanguage> = listOf(VoiceLanguage.russian),
)
