/*
 * Keeps one settings view state in step with the stored app settings, the profile store, the
 * account, the game voice profiles and the offered languages. It also turns the page's commands
 * into background writes. Every source emission calls refresh. Refresh rebuilds the whole
 * SettingsUiState from those sources' current values, plus two private fields: the character being
 * previewed and the pending problem. Profile and settings writes run on the IO dispatcher, and any
 * failure goes through fail, which stores the problem and republishes. Languages load from cache
 * and then from the server, and the active game's voices reload whenever the game or the sign-in
 * state changes.
 */
package dev.telsalio.session

import dev.telsalio.account.AccountController
import dev.telsalio.account.AccountState
import dev.telsalio.core.AppSettings
import dev.telsalio.core.CharacterEdit
import dev.telsalio.core.DubEngine
import dev.telsalio.core.EngineConfig
import dev.telsalio.core.FirstRunLanguage
import dev.telsalio.core.GameProfile
import dev.telsalio.core.GameVoiceProfile
import dev.telsalio.core.Gender
import dev.telsalio.core.ProfileVoicePlan
import dev.telsalio.core.RecognitionSettings
import dev.telsalio.core.SpeakerRole
import dev.telsalio.core.SpeechOutput
import dev.telsalio.core.SpeechRequest
import dev.telsalio.core.VoiceLanguage
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * View state for the settings page and every command it accepts.
 *
 * @property languages Source of the spoken and subtitle languages offered for
 *   the game, cached between launches.
 * @property systemLanguageTags The OS language preferences, consulted on the
 *   first launch to preselect the spoken language.
 * @property newId Produces ids, among them those of the preview requests.
 */
class DefaultSettingsController(
    private val profileStore: ProfileStore,
    private val settings: SettingsRepository,
    private val account: AccountController,
    private val output: SpeechOutput,
    private val editing: CharacterEditing,
    private val previewPhrase: () -> String?,
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
    private val newId: () -> String,
    private val config: EngineConfig = EngineConfig.standard,
    private val log: (String) -> Unit = {},
    private val voiceProfiles: GameVoiceProfiles = GameVoiceProfiles.none,
    private val languages: LanguageCatalog = LanguageCatalog(),
    private val systemLanguageTags: () -> List<String> = { emptyList() },
) : SettingsController {
    // Id of the character whose preview is playing. While it is non-null, a new preview is
    // refused. It is written only under lock.
    private var previewingId: String? = null
    // The single problem shown on the page. A newer failure replaces an older one, and only
    // dismissProblem clears it.
    private var problem: SettingsProblem? = null
    private val lock = Any()
    // Declared after previewingId and problem because build reads both, and property initializers
    // run in declaration order.
    private val mutableState = MutableStateFlow(build())

    override val state: StateFlow<SettingsUiState> = mutableState

    init {
        // Each collector ignores the emitted value, because build reads every source's current
        // value itself. Any emission from any source simply triggers a full rebuild.
        scope.launch {
            settings.settings.collect { refresh() }
        }
        scope.launch {
            profileStore.state.collect { refresh() }
        }
        scope.launch {
            profileStore.summaries.collect { refresh() }
        }
        scope.launch {
            account.state.collect { refresh() }
        }
        scope.launch {
            voiceProfiles.profiles.collect { refresh() }
        }
        scope.launch {
            languages.offered.collect { refresh() }
        }
        // The cached list first, the server one after it.
        scope.launch(ioDispatcher) {
            // The cached list goes in first so the picker has languages before the server answers.
            // refreshLanguages then fetches the server's list.
            languages.loadCached()
            refreshLanguages()
        }
        // Ask the server again whenever the user signs in.
        scope.launch {
            // Mapping to a Boolean means a switch between Subscribed and NoSubscription fetches
            // nothing. Only a change to signed-in, including an initial signed-in value, starts a
            // refresh.
            account.state
                .map { isSignedIn(it) }
                .distinctUntilChanged()
                .collect { signedIn -> if (signedIn) launch(ioDispatcher) { refreshLanguages() } }
        }
        // Swap in the active game's voices whenever it changes or sign-in lands.
        scope.launch {
            // The pair changes when either the game or the sign-in flag changes. For example, (g1,
            // false) becomes (g1, true) on sign-in, which reloads the stored voices and then asks
            // the server. A null game id does nothing, and the earlier voices remain.
            combine(profileStore.state, account.state) { profileState, accountState ->
                (profileState as? ProfileState.Ready)?.profile?.gameId to isSignedIn(accountState)
            }.distinctUntilChanged().collect { (gameId, signedIn) ->
                if (gameId != null) launch(ioDispatcher) {
                    voiceProfiles.loadStored(gameId)
                    if (signedIn) voiceProfiles.refresh(gameId)
                }
            }
        }
    }

    // Like every profile command here, this is dropped silently while editing runs (see
    // changeProfiles).
    override fun selectProfile(profileId: String) = changeProfiles { profileStore.select(profileId) }

    override fun createProfile(name: String) {
        // A blank or all-space name such as "  " trims to empty and is rejected with
        // ProfileNotSaved before the store is touched.
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            fail(SettingsProblem.ProfileNotSaved)
            return
        }
        changeProfiles { profileStore.create(trimmed) }
    }

    override fun createProfileFrom(name: String, sourceProfileId: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            fail(SettingsProblem.ProfileNotSaved)
            return
        }
        changeProfiles { profileStore.createFrom(sourceProfileId, trimmed) }
    }

    override fun changeRecognition(change: (RecognitionSettings) -> RecognitionSettings) =
        changeProfiles { profileStore.changeRecognition(change) }

    /**
     * Back to the stock recognition settings, keeping the current subtitle
     * language.
     */
    override fun resetRecognition() = changeProfiles {
        profileStore.changeRecognition { current ->
            RecognitionSettings.gta6.copy(subtitleLanguage = current.subtitleLanguage)
        }
    }

    override fun renameProfile(profileId: String, name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            fail(SettingsProblem.ProfileNotSaved)
            return
        }
        changeProfiles { profileStore.rename(profileId, trimmed) }
    }

    override fun deleteProfile(profileId: String) = changeProfiles { profileStore.delete(profileId) }

    // The slider value is clamped to config.speedSliderRange, so anything past either end is
    // stored as that end.
    override fun setSpeed(speed: Float) =
        changeSettings {
            it.copy(
                rateMultiplier = speed.toDouble().coerceIn(
                    config.speedSliderRange.start,
                    config.speedSliderRange.endInclusive,
                ),
            )
        }

    override fun setSmartTempo(isOn: Boolean) =
        changeSettings { it.copy(smartTempoEnabled = isOn) }

    override fun setNarrator(isOn: Boolean) = changeSettings { it.copy(narratorEnabled = isOn) }

    // The percent is clamped to 0..100 and stored as a fraction: 150 becomes 1.0 and 45 becomes
    // 0.45. build turns it back with Math.round(0.45 * 100) = 45.
    override fun setVolume(percent: Int) =
        changeSettings { it.copy(volume = (percent.coerceIn(0, PERCENT_MAXIMUM) / PERCENT_MAXIMUM.toDouble())) }

    override fun setGender(characterId: String, gender: Gender) {
        // Unknown is never accepted as input. build only ever displays Unknown as Male.
        if (gender == Gender.Unknown) return
        val edit = CharacterEdit(gender)
        // While editing runs, the edit goes to the running session instead of
        // the stored profile.
        if (editing.isRunning()) {
            editing.applyEdit(characterId, edit)
            return
        }
        // When no session is running, the edit is applied through a temporary DubEngine built from
        // the ready profile and the current settings. Only its resulting characters are saved. A
        // profile that is not ready reports ProfileNotSaved.
        scope.launch(ioDispatcher) {
            val current = profileStore.state.value as? ProfileState.Ready ?: return@launch fail(SettingsProblem.ProfileNotSaved)
            val engine = DubEngine(
                GameProfile(current.profile.id, current.profile.name, current.profile.characters),
                settings.settings.value,
                newId,
                config,
            )
            engine.apply(edit, characterId)
            if (profileStore.saveCharacters(engine.profile.characters) is SaveResult.Failed) fail(SettingsProblem.ProfileNotSaved)
        }
    }

    // Plays a sample phrase in the character's voice; it needs a subscription
    // and no other preview playing.
    override fun previewVoice(characterId: String) {
        // The language falls back to russian when no profile is ready. The phrase comes from the
        // language itself first, then from the injected provider.
        val language = selectedLanguage()
        val phrase = language.previewPhrase ?: previewPhrase()
        val character = (profileStore.state.value as? ProfileState.Ready)?.profile?.characters?.find { it.id == characterId }
        if (phrase == null || character == null || editing.isRunning()
            || account.state.value !is AccountState.Subscribed || synchronized(lock) { previewingId != null }
        ) return fail(SettingsProblem.PreviewUnavailable)
        // Uses the same resolution that build uses, so the preview speaks the voice whose name the
        // row shows.
        val resolution = ProfileVoicePlan.character(character, activeVoiceProfile(), config)
        // Narrator gender wins over isMain, so a main narrator previews in the Narrator role.
        val role = when {
            character.gender == Gender.Narrator -> SpeakerRole.Narrator
            character.isMain -> SpeakerRole.Main
            else -> SpeakerRole.Background
        }
        // Marked before the launch and published at once, so the row shows isPreviewing while the
        // output is still preparing.
        synchronized(lock) { previewingId = characterId }
        refresh()
        scope.launch(ioDispatcher) {
            try {
                val currentSettings = settings.settings.value
                // The output gets the current volume, rate and Gemini flag before prepare. The
                // empty collect drains the speech flow, so the try block lasts until speaking
                // ends.
                output.setVolume(currentSettings.volume)
                output.setRateMultiplier(currentSettings.rateMultiplier)
                output.setGeminiEnabled(currentSettings.geminiEnabled)
                output.prepare()
                output.speak(
                    SpeechRequest(
                        id = newId(),
                        text = phrase,
                        voice = resolution.voice,
                        role = role,
                        baseStyle = resolution.baseStyle,
                        language = language,
                    ),
                ).collect {}
            } finally {
                // A running edit session still uses the output, so it is left
                // to shut it down.
                if (!editing.isRunning()) output.shutDown()
                // Cleared in finally, so a failed or cancelled preview also frees the slot for the
                // next one.
                synchronized(lock) { previewingId = null }
                refresh()
            }
        }
    }

    override fun dismissProblem() {
        synchronized(lock) { problem = null }
        refresh()
    }

    /**
     * Runs a profile change off the calling thread, ignoring it while editing
     * runs.
     */
    private fun changeProfiles(change: () -> SaveResult) {
        // Returns without setting a problem, so the page gets no feedback for a command dropped
        // during editing.
        if (editing.isRunning()) return
        scope.launch(ioDispatcher) {
            change().let { result ->
                if (result is SaveResult.Failed) {
                    // The store's message only goes to the log. The page sees just the generic
                    // ProfileNotSaved.
                    log("The profile change failed: ${result.message}")
                    fail(SettingsProblem.ProfileNotSaved)
                }
            }
        }
    }

    // Unlike profile changes, settings writes are not blocked while editing runs. settings.update
    // is handed the change function itself.
    private fun changeSettings(change: (AppSettings) -> AppSettings) {
        scope.launch(ioDispatcher) {
            val result = settings.update(change)
            if (result is SaveResult.Failed) {
                log("The settings were not saved: ${result.message}")
                fail(SettingsProblem.SettingsNotSaved)
            }
        }
    }

    // Takes the lock so it cannot race with dismissProblem, then publishes straight away.
    private fun fail(found: SettingsProblem) {
        synchronized(lock) { problem = found }
        refresh()
    }

    /**
     * Asks the server for the spoken and subtitle languages it offers, and
     * preselects the first-run language if still needed.
     */
    private suspend fun refreshLanguages() {
        // Stops if the server refresh reports failure. The first-run choice is made only while the
        // store still says it is pending.
        if (!languages.refresh()) return
        if (!profileStore.languagePreselectionPending.value) return
        // Wait until the store has finished loading.
        profileStore.state.first { it !is ProfileState.Loading }
        // The choice matches the OS language tags against the freshly offered list. A failed save
        // is only logged and never shown as a problem.
        profileStore.applyPreselectedLanguage(
            FirstRunLanguage.choose(systemLanguageTags(), languages.offered.value),
        ).let { result ->
            if (result is SaveResult.Failed) {
                log("The first-run language was not saved: ${result.message}")
            }
        }
    }

    private fun selectedLanguage(): VoiceLanguage =
        (profileStore.state.value as? ProfileState.Ready)?.profile?.recognition?.subtitleLanguage ?: VoiceLanguage.russian

    // Counts as signed in whether or not a subscription exists. Every other account state counts
    // as signed out.
    private fun isSignedIn(accountState: AccountState): Boolean =
        accountState is AccountState.Subscribed || accountState is AccountState.NoSubscription

    // Null when no profile is ready, the profile has no game id, or no voice profile has been
    // loaded for that game.
    private fun activeVoiceProfile(): GameVoiceProfile? =
        (profileStore.state.value as? ProfileState.Ready)?.profile?.let { current ->
            current.gameId?.let { voiceProfiles.profiles.value[it] }
        }

    // Building and publishing happen under one lock, so refreshes from different coroutines cannot
    // interleave their reads and writes.
    private fun refresh() = synchronized(lock) { mutableState.value = build() }

    private fun build(): SettingsUiState {
        val current = settings.settings.value
        val currentProfile = (profileStore.state.value as? ProfileState.Ready)?.profile
        val subscribed = account.state.value as? AccountState.Subscribed
        // dayUsage is filled only for a subscribed account and is null in every other state.
        return SettingsUiState(
            profiles = profileStore.summaries.value,
            activeProfileId = currentProfile?.id,
            speed = current.rateMultiplier.toFloat(),
            isSmartTempoOn = current.smartTempoEnabled,
            isNarratorOn = current.narratorEnabled,
            volumePercent = Math.round(current.volume * PERCENT_MAXIMUM).toInt(),
            dayUsage = subscribed?.usage,
            characters = currentProfile?.characters.orEmpty().map { character ->
                val voiceProfile = currentProfile?.gameId?.let { voiceProfiles.profiles.value[it] }
                // The profile voice for the game is looked up again for each character. The
                // resolution also decides whether the row is marked as voiced from the game
                // profile.
                val resolution = ProfileVoicePlan.character(character, voiceProfile, config)
                // A character with Unknown gender is displayed as Male.
                CharacterView(
                    id = character.id,
                    name = character.name,
                    gender = if (character.gender == Gender.Unknown) Gender.Male else character.gender,
                    voiceName = resolution.voice.voiceName,
                    isMain = character.isMain,
                    isPreviewing = character.id == previewingId,
                    isVoiceFromGameProfile = resolution.isFromGameProfile,
                )
            },
            recognition = currentProfile?.recognition,
            alignment = currentProfile?.region?.alignment,
            problem = problem,
            offeredLanguages = offeredLanguages(currentProfile?.recognition?.subtitleLanguage),
        )
    }

    /** The picker lists the spoken languages on offer, plus the one the
     * profile currently uses. */
    private fun offeredLanguages(current: VoiceLanguage?): List<VoiceLanguage> {
        val offered = languages.offered.value
        // The order follows VoiceLanguage.all, not the server's list. For example, if the server
        // offers only English and the profile uses German, both appear, in catalog order, so the
        // picker can still show the current choice.
        return VoiceLanguage.all.filter { it in offered || it == current }
    }

    companion object {
        /**
         * Converts between the 0..100 volume percent and the stored fraction.
         */
        private const val PERCENT_MAXIMUM = 100
    }
}
