/*
 * Stores a list of game profiles, the id of the active one and a language-preselection flag in one
 * JSON document, and exposes them through three state flows. load must run first: it creates a
 * built-in profile when the file is missing, upgrades schema 1 files, and moves the state out of
 * Loading. Every other operation refuses to act until the state is Ready. After that, each
 * mutating method runs under one lock, builds a new profile list and hands it to persist. persist
 * writes the whole document atomically before it updates the in-memory fields and flows, so memory
 * changes only after a successful write. Private serializable mirror classes convert between
 * domain types and JSON: missing recognition fields fall back to RecognitionSettings.gta6 values,
 * and one unparseable character or region makes the whole file unreadable.
 */
package dev.telsalio.session

import dev.telsalio.core.GameCharacter
import dev.telsalio.core.Gender
import dev.telsalio.core.GenderSource
import dev.telsalio.core.PixelRect
import dev.telsalio.core.RecognitionSettings
import dev.telsalio.core.SpeakerLabel
import dev.telsalio.core.SpeakerPace
import dev.telsalio.core.SubtitleAlignment
import dev.telsalio.core.SubtitleRegion
import dev.telsalio.core.VoiceChoice
import dev.telsalio.core.VoiceLanguage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Keeps the game profiles in a JSON file and publishes the active one.
 * Files written with schema version 1 are upgraded automatically, and a backup of the original is kept next to them.
 */
class JsonProfileStore(
    private val file: File,
    private val defaultProfileName: String,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val log: (String) -> Unit = {},
) : ProfileStore {
    // Starts as Loading and becomes Ready or Unreadable only inside load or publish; every
    // mutating method returns notReady() while it is anything but Ready.
    private val mutableState = MutableStateFlow<ProfileState>(ProfileState.Loading)
    override val state: StateFlow<ProfileState> = mutableState
    private val mutableSummaries = MutableStateFlow<List<ProfileSummary>>(emptyList())
    override val summaries: StateFlow<List<ProfileSummary>> = mutableSummaries
    // Mirrors languagePreselectionPending in the file; it becomes true only when load creates a
    // fresh file, and it is cleared by an explicit language choice or by
    // clearLanguagePreselection.
    private val mutablePending = MutableStateFlow(false)
    override val languagePreselectionPending: StateFlow<Boolean> = mutablePending

    // Guards profiles, activeId and the file write together, so two saves cannot interleave a
    // write and a publish.
    private val lock = Any()
    // Replaced only by publish, always as a whole new list, never mutated in place.
    private var profiles: List<StoredProfile> = emptyList()
    private var activeId: String? = null

    /** it reads the file or performs the first write, then publishes */
    fun load() {
        synchronized(lock) {
            // A missing file is treated as a first start: one built-in profile is created and
            // written with the pending flag set, so a language can still be preselected later.
            if (!file.exists()) {
                val profile = StoredProfile(
                    id = newId(), name = defaultProfileName, region = null,
                    isBuiltIn = true, gameId = BUILT_IN_GAME_ID,
                )
                // On success persist has already published Ready, so only the failure path needs
                // to set a state here.
                if (persist(listOf(profile), profile.id, pending = true) is SaveResult.Failed) {
                    mutableState.value = ProfileState.Unreadable
                }
                return
            }
            val bytes = try {
                file.readBytes()
            } catch (exception: IOException) {
                mutableState.value = ProfileState.Unreadable
                return
            }
            val document = readDocument(bytes)
            if (document == null) {
                mutableState.value = ProfileState.Unreadable
                return
            }
            // Version 2 documents are used as read, including their pending flag; readDocument
            // accepts only versions 1 and 2, so every other document reaches the upgrade below.
            if (document.schemaVersion == SCHEMA_VERSION) {
                mutablePending.value = document.pending
                publish(document.profiles, document.activeId)
                return
            }
            // The raw bytes are passed along so the backup holds the exact original file, not a
            // re-encoded copy.
            upgradeFromVersion1(bytes, document)
        }
    }

    /**
     * Upgrades a file written with schema version 1.
     * The original file is copied next to it with the .v1.json.bak suffix,
     * then every profile gets the factory recognition settings for Grand Theft Auto VI, and the active profile
     * becomes the built-in one.
     */
    private fun upgradeFromVersion1(originalBytes: ByteArray, document: ReadDocument) {
        // Example: a version 1 file with profiles A (active) and B gives both of them the gta6
        // settings; A is also renamed to defaultProfileName, marked built-in and given
        // BUILT_IN_GAME_ID, while B keeps its name and flags.
        val upgraded = document.profiles.map { source ->
            val withSettings = source.copy(recognition = RecognitionSettings.gta6)
            if (source.id != document.activeId) withSettings
            else withSettings.copy(name = defaultProfileName, isBuiltIn = true, gameId = BUILT_IN_GAME_ID)
        }
        // The backup is written before the main file, so if the backup fails the version 1 file is
        // left untouched and the state becomes Unreadable.
        try {
            val backup = File(file.parentFile, file.nameWithoutExtension + ".v1.json.bak")
            // written only on the very first upgrade, so an older snapshot can never be overwritten
            if (!backup.exists()) writeAtomically(backup, originalBytes)
            // write always stamps SCHEMA_VERSION, so the next load takes the direct path instead
            // of upgrading again.
            write(upgraded, document.activeId)
        } catch (exception: IOException) {
            log("The profile file could not be upgraded: ${exception.message}")
            mutableState.value = ProfileState.Unreadable
            return
        }
        // Memory is published only after both writes succeeded.
        publish(upgraded, document.activeId)
    }

    override fun saveRegion(region: SubtitleRegion): SaveResult =
        updateActive { it.copy(region = region) }

    override fun saveCharacters(characters: List<GameCharacter>): SaveResult =
        updateActive { it.copy(characters = characters) }

    // Only the active profile's settings pass through change and validated(). The pending flag
    // survives only when the subtitle language stayed the same. Example: with pending true, a
    // change from one language to another writes pending false, so a later preselection cannot
    // override the user's choice.
    override fun changeRecognition(change: (RecognitionSettings) -> RecognitionSettings): SaveResult {
        synchronized(lock) {
            if (state.value !is ProfileState.Ready) return notReady()
            val updated = ArrayList<StoredProfile>(profiles.size)
            var subtitleLanguageChanged = false
            for (profile in profiles) {
                if (profile.id == activeId) {
                    val settings = change(profile.recognition).validated()
                    subtitleLanguageChanged = settings.subtitleLanguage != profile.recognition.subtitleLanguage
                    updated.add(profile.copy(recognition = settings))
                } else {
                    updated.add(profile)
                }
            }
            return persist(updated, activeId, mutablePending.value && !subtitleLanguageChanged)
        }
    }

    // Acts only while the flag is pending. It sets the active profile's language and clears the
    // flag in one write; once the flag is cleared, the call returns Saved without touching the
    // file.
    override fun applyPreselectedLanguage(language: VoiceLanguage): SaveResult {
        synchronized(lock) {
            if (state.value !is ProfileState.Ready) return notReady()
            if (!mutablePending.value) return SaveResult.Saved
            val updated = ArrayList<StoredProfile>(profiles.size)
            for (profile in profiles) {
                if (profile.id == activeId) {
                    val settings = profile.recognition.copy(subtitleLanguage = language).validated()
                    updated.add(profile.copy(recognition = settings))
                } else {
                    updated.add(profile)
                }
            }
            return persist(updated, activeId, pending = false)
        }
    }

    // Rewrites the unchanged profiles only to drop the flag; when it is already false nothing is
    // written.
    override fun clearLanguagePreselection(): SaveResult {
        synchronized(lock) {
            if (state.value !is ProfileState.Ready) return notReady()
            if (!mutablePending.value) return SaveResult.Saved
            return persist(profiles, activeId, pending = false)
        }
    }

    // Selection is persisted like any edit, so the active id survives a restart; an unknown id is
    // refused before any write.
    override fun select(profileId: String): SaveResult {
        synchronized(lock) {
            if (state.value !is ProfileState.Ready) return notReady()
            if (profiles.none { it.id == profileId }) return SaveResult.Failed("There is no such profile")
            return persist(profiles, profileId)
        }
    }

    override fun create(name: String): SaveResult {
        synchronized(lock) {
            if (state.value !is ProfileState.Ready) return notReady()
            // a new profile takes the subtitle language of the active one
            val currentLanguage = profiles.firstOrNull { it.id == activeId }?.recognition?.subtitleLanguage
                ?: VoiceLanguage.russian
            // The new profile starts without a region, gets the gta6 settings with the
            // carried-over language, and becomes the active profile through the id passed to
            // persist.
            val profile = StoredProfile(
                id = newId(), name = name, region = null,
                recognition = RecognitionSettings.gta6.copy(subtitleLanguage = currentLanguage),
            )
            return persist(profiles + profile, profile.id)
        }
    }

    // The source need not be the active profile; its recognition settings and gameId are copied,
    // while the region stays empty and the character list starts empty.
    override fun createFrom(sourceProfileId: String, name: String): SaveResult {
        synchronized(lock) {
            if (state.value !is ProfileState.Ready) return notReady()
            val source = profiles.firstOrNull { it.id == sourceProfileId }
                ?: return SaveResult.Failed("There is no such profile")
            val profile = StoredProfile(
                id = newId(), name = name, region = null,
                characters = emptyList(), recognition = source.recognition, gameId = source.gameId,
            )
            return persist(profiles + profile, profile.id)
        }
    }

    // Profiles are keyed by id, so renaming changes no references and leaves the active profile as
    // it was.
    override fun rename(profileId: String, name: String): SaveResult {
        synchronized(lock) {
            if (state.value !is ProfileState.Ready) return notReady()
            val target = profiles.firstOrNull { it.id == profileId }
                ?: return SaveResult.Failed("There is no such profile")
            if (target.isBuiltIn) return SaveResult.Failed("The built-in profile cannot be renamed")
            return persist(profiles.map { if (it.id == profileId) it.copy(name = name) else it }, activeId)
        }
    }

    // The checks run in order: an unknown id fails first, then a built-in target, then a sole
    // remaining profile.
    override fun delete(profileId: String): SaveResult {
        synchronized(lock) {
            if (state.value !is ProfileState.Ready) return notReady()
            val target = profiles.firstOrNull { it.id == profileId }
                ?: return SaveResult.Failed("There is no such profile")
            if (target.isBuiltIn) return SaveResult.Failed("The built-in profile cannot be deleted")
            if (profiles.size == 1) return SaveResult.Failed("The last profile cannot be deleted")
            val updated = profiles.filter { it.id != profileId }
            // if the active one is deleted, the first remaining profile becomes active
            val newActive = if (profileId == activeId) updated.first().id else activeId
            return persist(updated, newActive)
        }
    }

    private fun notReady(): SaveResult.Failed = SaveResult.Failed("The profile file is not ready")

    /** Changes only the active one — calibration and voice assignment must not touch other games. */
    private fun updateActive(change: (StoredProfile) -> StoredProfile): SaveResult {
        synchronized(lock) {
            if (state.value !is ProfileState.Ready) return notReady()
            // When no profile matches activeId, the list is written back unchanged.
            return persist(profiles.map { if (it.id == activeId) change(it) else it }, activeId)
        }
    }

    // Sets memory and both flows from one list, so summaries and state never disagree; summaries
    // carry only id, name and the built-in flag.
    private fun publish(newProfiles: List<StoredProfile>, newActiveId: String) {
        profiles = newProfiles
        activeId = newActiveId
        mutableSummaries.value = newProfiles.map {
            ProfileSummary(id = it.id, name = it.name, isBuiltIn = it.isBuiltIn)
        }
        val active = newProfiles.firstOrNull { it.id == newActiveId }
        // An active id missing from the list yields Unreadable instead of a Ready state without a
        // profile.
        mutableState.value = if (active != null) ProfileState.Ready(active) else ProfileState.Unreadable
    }

    /** Writes config, memory, and UI at the same time — if the write didn't go through, neither does the update. */
    private fun persist(
        newProfiles: List<StoredProfile>,
        newActiveId: String?,
        pending: Boolean = mutablePending.value,
    ): SaveResult {
        // activeId is null only before a successful load, and notReady() already stops callers in
        // that case.
        if (newActiveId == null) return SaveResult.Failed("There is no active profile")
        try {
            write(newProfiles, newActiveId, pending)
        } catch (exception: IOException) {
            // Nothing in memory has changed at this point, so the caller can retry with the same
            // state.
            return SaveResult.Failed(exception.message ?: "The profile file could not be written")
        }
        // The flag and the published state change only after the file holds the same values.
        mutablePending.value = pending
        publish(newProfiles, newActiveId)
        return SaveResult.Saved
    }

    /** Null = nothing readable: broken json, an unknown schemaVersion, a broken profile, or no active profile. */
    private fun readDocument(bytes: ByteArray): ReadDocument? {
        val document = try {
            json.decodeFromString(ProfilesDocument.serializer(), bytes.toString(Charsets.UTF_8))
        } catch (exception: IllegalArgumentException) {
            return null
        }
        if (document.schemaVersion != SCHEMA_VERSION && document.schemaVersion != 1) return null
        // The return inside map leaves readDocument itself, so one broken profile rejects the
        // whole file instead of dropping that profile.
        val parsed = document.profiles.map { it.toStored(log) ?: return null }
        if (parsed.isEmpty()) return null
        // A document whose activeProfileId names no profile is unreadable as a whole.
        val active = parsed.firstOrNull { it.id == document.activeProfileId } ?: return null
        return ReadDocument(document.schemaVersion, parsed, active.id, document.languagePreselectionPending)
    }

    // The document is always stamped with SCHEMA_VERSION, whatever version it was read with.
    private fun write(newProfiles: List<StoredProfile>, active: String, pending: Boolean = mutablePending.value) {
        val document = ProfilesDocument(
            schemaVersion = SCHEMA_VERSION,
            activeProfileId = active,
            profiles = newProfiles.map { it.toJson() },
            languagePreselectionPending = pending,
        )
        // the marker is written only when it is set
        val encoded = json.encodeToJsonElement(ProfilesDocument.serializer(), document).jsonObject
        // encodeDefaults would otherwise always emit the key; a missing key reads back as false
        // through the ProfilesDocument default.
        val stored = JsonObject(encoded.filterNot { (key, _) -> key == PENDING_KEY && !pending })
        writeAtomically(file, json.encodeToString(JsonObject.serializer(), stored).toByteArray(Charsets.UTF_8))
    }

    /**
     * Writes to a temporary file and moves it into place.
     * If the power goes out in the middle, the profile file lives either in its old state or in its new one — never in between.
     */
    private fun writeAtomically(target: File, bytes: ByteArray) {
        // The temporary file sits in the target's directory, so the move stays within one file
        // system.
        val temporary = File(target.parentFile, target.name + ".tmp")
        FileOutputStream(temporary).use { stream ->
            stream.write(bytes)
            // flush the data to the disk itself, not just the OS buffers
            stream.fd.sync()
        }
        // ATOMIC_MOVE replaces the target in one step; when the file system cannot do that,
        // Files.move throws an IOException subclass, which the callers treat as a failed save.
        Files.move(
            temporary.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    private fun StoredProfile.toJson() = StoredProfileJson(
        id = id,
        name = name,
        region = region?.toJson(),
        characters = characters.map { it.toJson() },
        isBuiltIn = isBuiltIn,
        recognition = recognition.toJson(),
        gameId = gameId,
    )

    // Auto is stored as a null fixedVoiceId and read back as Auto; a null pace stores both pace
    // fields as null.
    private fun GameCharacter.toJson() = CharacterJson(
        id = id,
        name = name,
        gender = gender.name,
        genderSource = genderSource.name,
        fixedVoiceId = (voice as? VoiceChoice.Fixed)?.voiceId,
        variantIndex = variantIndex,
        pitchSemitones = pitchSemitones,
        rate = rate,
        isManual = isManual,
        isMain = isMain,
        paceCharactersPerSecond = pace?.charactersPerSecond,
        paceSampleCount = pace?.sampleCount,
    )

    // The Russian language is stored as the legacy text and every other language by its id;
    // VoiceLanguage.fromStored resolves both forms on read.
    private fun RecognitionSettings.toJson() = RecognitionJson(
        rowHeightMinimum = rowHeightMinimum,
        blockGapLineHeights = blockGapLineHeights,
        speakerLabel = speakerLabel.name,
        nameMaximumWords = nameMaximumWords,
        columnWindowRows = columnWindowRows,
        columnMinimumRows = columnMinimumRows,
        capitalsRuleEnabled = capitalsRuleEnabled,
        capitalsMinimumLetters = capitalsMinimumLetters,
        subtitleLanguage = if (subtitleLanguage == VoiceLanguage.russian) LEGACY_RUSSIAN else subtitleLanguage.id,
        singleSightingConfidence = singleSightingConfidence,
        singleSightingMinimumLetters = singleSightingMinimumLetters,
        confirmFrames = confirmFrames,
        repeatGap = repeatGap,
    )

    // The PixelRect is flattened into four integers that toRegion rebuilds.
    private fun SubtitleRegion.toJson() = RegionJson(
        left = box.left,
        top = box.top,
        width = box.width,
        height = box.height,
        frameWidth = frameWidth,
        frameHeight = frameHeight,
        rotationDegrees = rotationDegrees,
        zoomRatio = zoomRatio,
        lineHeightPixels = lineHeightPixels,
        alignment = alignment.name,
        calibratedAtEpochMilliseconds = calibratedAtEpochMilliseconds,
        centerX = centerX,
    )

    // Returned only after every profile parsed, the list proved non-empty and activeId proved to
    // name one of them.
    private class ReadDocument(
        val schemaVersion: Int,
        val profiles: List<StoredProfile>,
        val activeId: String,
        val pending: Boolean,
    )

    // The default false covers files written without the pending key.
    @Serializable
    private class ProfilesDocument(
        val schemaVersion: Int,
        val activeProfileId: String,
        val profiles: List<StoredProfileJson>,
        val languagePreselectionPending: Boolean = false,
    )

    // The defaults let profiles that lack characters, isBuiltIn, recognition or gameId still be
    // read.
    @Serializable
    private class StoredProfileJson(
        val id: String,
        val name: String,
        val region: RegionJson?,
        val characters: List<CharacterJson> = emptyList(),
        val isBuiltIn: Boolean = false,
        val recognition: RecognitionJson? = null,
        val gameId: String? = null,
    ) {
        // Returns null when any character or the region cannot be parsed; missing recognition
        // falls back to gta6, and the result is always passed through validated().
        fun toStored(log: (String) -> Unit): StoredProfile? {
            val parsedCharacters = characters.map { it.toCharacter() ?: return null }
            val settings = (recognition?.toSettings(log) ?: RecognitionSettings.gta6).validated()
            return StoredProfile(
                id = id,
                name = name,
                region = region?.let { it.toRegion() ?: return null },
                characters = parsedCharacters,
                recognition = settings,
                isBuiltIn = isBuiltIn,
                // a built-in profile without a stored game id belongs to gta6
                gameId = gameId ?: if (isBuiltIn) BUILT_IN_GAME_ID else null,
            )
        }
    }

    // Every field is nullable, so each missing field falls back to the gta6 value on its own.
    @Serializable
    private class RecognitionJson(
        val rowHeightMinimum: Double? = null,
        val blockGapLineHeights: Double? = null,
        val speakerLabel: String? = null,
        val nameMaximumWords: Int? = null,
        val columnWindowRows: Int? = null,
        val columnMinimumRows: Int? = null,
        val capitalsRuleEnabled: Boolean? = null,
        val capitalsMinimumLetters: Int? = null,
        val subtitleLanguage: String? = null,
        val singleSightingConfidence: Double? = null,
        val singleSightingMinimumLetters: Int? = null,
        val confirmFrames: Int? = null,
        val repeatGap: Double? = null,
    ) {
        /**
         * Example: a stored block holding only confirmFrames keeps that value and takes every
         * other setting from RecognitionSettings.gta6.
         */
        fun toSettings(log: (String) -> Unit): RecognitionSettings {
            val factory = RecognitionSettings.gta6
            return RecognitionSettings(
                rowHeightMinimum = rowHeightMinimum ?: factory.rowHeightMinimum,
                blockGapLineHeights = blockGapLineHeights ?: factory.blockGapLineHeights,
                speakerLabel = enumValue(speakerLabel, factory.speakerLabel, "speakerLabel", log),
                nameMaximumWords = nameMaximumWords ?: factory.nameMaximumWords,
                columnWindowRows = columnWindowRows ?: factory.columnWindowRows,
                columnMinimumRows = columnMinimumRows ?: factory.columnMinimumRows,
                capitalsRuleEnabled = capitalsRuleEnabled ?: factory.capitalsRuleEnabled,
                capitalsMinimumLetters = capitalsMinimumLetters ?: factory.capitalsMinimumLetters,
                subtitleLanguage = languageValue(subtitleLanguage, log),
                singleSightingConfidence = singleSightingConfidence ?: factory.singleSightingConfidence,
                singleSightingMinimumLetters = singleSightingMinimumLetters ?: factory.singleSightingMinimumLetters,
                confirmFrames = confirmFrames ?: factory.confirmFrames,
                repeatGap = repeatGap ?: factory.repeatGap,
            )
        }

        /**
         * Known values are null, the two legacy texts and any id that VoiceLanguage.fromId
         * accepts; only other texts are logged, and the result is whatever fromStored returns.
         */
        private fun languageValue(text: String?, log: (String) -> Unit): VoiceLanguage {
            val resolved = VoiceLanguage.fromStored(text)
            // the legacy stored values are resolved by fromStored, so they are not reported in the log
            val known = text == null || text == LEGACY_RUSSIAN ||
                text == LEGACY_ANY || VoiceLanguage.fromId(text) != null
            if (!known) log("Unknown value \"$text\" for subtitleLanguage, Russian is used")
            return resolved
        }

        /**
         * The match is on the exact, case-sensitive enum name; a null text falls back silently,
         * while an unknown text falls back with a log line naming the field.
         */
        private inline fun <reified T : Enum<T>> enumValue(
            text: String?,
            factory: T,
            field: String,
            log: (String) -> Unit,
        ): T {
            if (text == null) return factory
            val parsed = enumValues<T>().firstOrNull { it.name == text }
            if (parsed == null) log("Unknown value \"$text\" for $field, the factory value is used")
            return parsed ?: factory
        }
    }

    // gender and genderSource have no defaults and must match an enum name exactly; otherwise
    // toCharacter returns null, which makes the whole file unreadable.
    @Serializable
    private class CharacterJson(
        val id: String,
        val name: String,
        val gender: String,
        val genderSource: String,
        val fixedVoiceId: String? = null,
        val variantIndex: Int,
        val pitchSemitones: Double,
        val rate: Double,
        val isManual: Boolean,
        val isMain: Boolean,
        val paceCharactersPerSecond: Double? = null,
        val paceSampleCount: Int? = null,
    ) {
        /**
         * Unlike the recognition fields, unknown enum names here fail instead of falling back.
         */
        fun toCharacter(): GameCharacter? {
            val parsedGender = Gender.entries.firstOrNull { it.name == gender } ?: return null
            val parsedSource = GenderSource.entries.firstOrNull { it.name == genderSource } ?: return null
            return GameCharacter(
                id = id,
                name = name,
                gender = parsedGender,
                genderSource = parsedSource,
                voice = fixedVoiceId?.let { VoiceChoice.Fixed(it) } ?: VoiceChoice.Auto,
                variantIndex = variantIndex,
                pitchSemitones = pitchSemitones,
                rate = rate,
                isManual = isManual,
                isMain = isMain,
                // the pace is kept only when both of its values are present
                pace = if (paceCharactersPerSecond != null && paceSampleCount != null) {
                    SpeakerPace(
                        charactersPerSecond = paceCharactersPerSecond,
                        sampleCount = paceSampleCount,
                    )
                } else {
                    null
                },
            )
        }
    }

    @Serializable
    private class RegionJson(
        val left: Int,
        val top: Int,
        val width: Int,
        val height: Int,
        val frameWidth: Int,
        val frameHeight: Int,
        val rotationDegrees: Int,
        val zoomRatio: Float,
        val lineHeightPixels: Float,
        val alignment: String,
        val calibratedAtEpochMilliseconds: Long,
        /** Optional; null when the file does not store it. */
        val centerX: Float? = null,
    ) {
        /**
         * Returns null only for an unknown alignment name; the numeric fields are taken as stored,
         * without range checks.
         */
        fun toRegion(): SubtitleRegion? {
            return SubtitleRegion(
                box = PixelRect(left, top, width, height),
                frameWidth = frameWidth,
                frameHeight = frameHeight,
                rotationDegrees = rotationDegrees,
                zoomRatio = zoomRatio,
                lineHeightPixels = lineHeightPixels,
                alignment = SubtitleAlignment.entries.firstOrNull { it.name == alignment } ?: return null,
                calibratedAtEpochMilliseconds = calibratedAtEpochMilliseconds,
                centerX = centerX,
            )
        }
    }

    private companion object {
        /**
         * encodeDefaults makes every field appear in the written file, which is why write removes
         * the pending key by hand.
         */
        val json = Json { encodeDefaults = true }

        // legacy stored values of the subtitle language
        const val LEGACY_ANY = "Any"
        const val LEGACY_RUSSIAN = "Russian"
        // this flag is written only in files where it is true
        const val PENDING_KEY = "languagePreselectionPending"
        /**
         * Files with this version are used as read, version 1 is upgraded, and any other version
         * makes load report Unreadable.
         */
        const val SCHEMA_VERSION = 2
    }
}
