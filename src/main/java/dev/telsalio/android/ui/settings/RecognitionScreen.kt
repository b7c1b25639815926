/*
 * Shows the subtitle-recognition settings of the active profile and writes each edit back through
 * SettingsController.changeRecognition as a copy of RecognitionSettings. RecognitionScreen finds
 * the profile name and settings in SettingsUiState and hands them to RecognitionGroups, which
 * builds the grouped sliders, switches and language radio rows. Integer settings go through
 * IntSlider, which wraps SettingSlider. SettingSlider keeps a local drag position and sends a
 * value only when the user releases it and the value differs in hundredths. Float values are
 * rounded to two decimals before they are stored as Double. While a run is going, the editing
 * controls and the reset button are disabled.
 */
package dev.telsalio.android.ui.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dev.telsalio.android.R
import dev.telsalio.android.ui.components.GameDialog
import dev.telsalio.android.ui.components.GameSecondaryButton
import dev.telsalio.android.ui.components.InfoRow
import dev.telsalio.android.ui.components.ListDivider
import dev.telsalio.android.ui.components.ListGroup
import dev.telsalio.android.ui.components.RadioRow
import dev.telsalio.android.ui.components.SectionHeader
import dev.telsalio.android.ui.components.SliderRow
import dev.telsalio.android.ui.components.SwitchRow
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.core.RecognitionLimits
import dev.telsalio.core.RecognitionSettings
import dev.telsalio.core.SpeakerLabel
import dev.telsalio.core.SubtitleAlignment
import dev.telsalio.session.SettingsController
import dev.telsalio.session.SettingsUiState
import kotlin.math.roundToInt

/**
 * The subtitle-recognition settings screen for the active profile.
 */
@Composable
fun RecognitionScreen(
    state: SettingsUiState,
    controller: SettingsController,
    isRunGoing: Boolean,
    onBack: () -> Unit,
) {
    // The host is remembered, so it survives recomposition, and the same instance goes to both
    // ProblemSnackbar and SettingsPage, so they share one snackbar host.
    val snackbarHost = remember { SnackbarHostState() }
    ProblemSnackbar(state, controller, snackbarHost)

    // If no profile matches activeProfileId, the name falls back to an empty string, and the
    // titles that are formatted with it still render.
    val activeName =
        state.profiles.firstOrNull { it.id == state.activeProfileId }?.name.orEmpty()
    val settings = state.recognition

    SettingsPage(
        title = stringResource(R.string.recognition_title, activeName),
        onBack = onBack,
        snackbarHostState = snackbarHost,
    ) {
        // A null recognition block means there is nothing to edit, so only a hint is shown and no
        // controls are built.
        if (settings == null) {
            HintText(stringResource(R.string.settings_profile_none))
        } else {
            RecognitionGroups(
                state = state,
                settings = settings,
                controller = controller,
                isRunGoing = isRunGoing,
                activeName = activeName,
            )
        }
    }
}

@Composable
private fun RecognitionGroups(
    state: SettingsUiState,
    settings: RecognitionSettings,
    controller: SettingsController,
    isRunGoing: Boolean,
    activeName: String,
) {
    // A single flag gates every editing control below, so starting a run locks the whole screen
    // without reading each setting.
    val enabled = !isRunGoing
    // This is true only when a profile with the active id exists and is marked built-in; a missing
    // profile counts as not built-in.
    val isBuiltIn = state.profiles.firstOrNull { it.id == state.activeProfileId }?.isBuiltIn == true
    // This holds whether the reset dialog is open. It is local remembered state, so the dialog
    // closes if this composable leaves the composition.
    var confirmReset by remember { mutableStateOf(false) }

    HintText(stringResource(R.string.recognition_note))
    // The lock hint shows only while a run is going, alongside the disabled controls.
    if (isRunGoing) HintText(stringResource(R.string.settings_profile_locked))

    // ── Row size ───────────────────────────────────────────────────────────
    SectionHeader(stringResource(R.string.recognition_group_row_size))
    ListGroup {
        // The slider moves in 0.05 steps over the limit range and shows the value as a percent, so
        // a stored 0.35 reads as 35. On release, toRounded stores it to two decimals.
        SettingSlider(
            title = stringResource(R.string.recognition_row_height),
            explanation = stringResource(R.string.recognition_row_height_hint),
            valueText = { stringResource(R.string.recognition_value_percent, it.percent()) },
            value = settings.rowHeightMinimum.toFloat(),
            range = RecognitionLimits.rowHeightMinimum.toFloatRange(),
            step = 0.05f,
            enabled = enabled,
            onChangeFinished = { value ->
                controller.changeRecognition { it.copy(rowHeightMinimum = value.toRounded()) }
            },
        )
    }

    // ── Block spacing ──────────────────────────────────────────────────────
    SectionHeader(stringResource(R.string.recognition_group_block))
    ListGroup {
        // This slider moves in 0.1 steps and shows the raw decimal, not a percent.
        SettingSlider(
            title = stringResource(R.string.recognition_block_gap),
            explanation = stringResource(R.string.recognition_block_gap_hint),
            valueText = { stringResource(R.string.recognition_value_decimal, it) },
            value = settings.blockGapLineHeights.toFloat(),
            range = RecognitionLimits.blockGapLineHeights.toFloatRange(),
            step = 0.1f,
            enabled = enabled,
            onChangeFinished = { value ->
                controller.changeRecognition { it.copy(blockGapLineHeights = value.toRounded()) }
            },
        )
    }

    // ── Speaker names ──────────────────────────────────────────────────────
    SectionHeader(stringResource(R.string.recognition_group_speaker))
    ListGroup {
        // The switch is checked only for ColonAfterName. Turning it off writes SpeakerLabel.None,
        // so any other label value is replaced whenever the user toggles it.
        SwitchSetting(
            title = stringResource(R.string.recognition_speaker_label),
            explanation = stringResource(R.string.recognition_speaker_label_hint),
            checked = settings.speakerLabel == SpeakerLabel.ColonAfterName,
            enabled = enabled,
            onChange = { checked ->
                val label = if (checked) SpeakerLabel.ColonAfterName else SpeakerLabel.None
                controller.changeRecognition { it.copy(speakerLabel = label) }
            },
        )
        ListDivider()
        // The word limit applies only to colon-style labels, so this slider is disabled unless
        // ColonAfterName is selected, even when no run is going.
        IntSlider(
            title = stringResource(R.string.recognition_name_words),
            explanation = stringResource(R.string.recognition_name_words_hint),
            value = settings.nameMaximumWords,
            range = RecognitionLimits.nameMaximumWords,
            enabled = enabled && settings.speakerLabel == SpeakerLabel.ColonAfterName,
            onChangeFinished = { value ->
                controller.changeRecognition { it.copy(nameMaximumWords = value) }
            },
        )
    }

    // ── Overlay position (read-only here) ──────────────────────────────────
    SectionHeader(stringResource(R.string.recognition_group_position))
    ListGroup {
        // This row shows state.alignment rather than a field of RecognitionSettings, and it has no
        // callback, so nothing here can change it.
        InfoRow(
            title = stringResource(alignmentText(state.alignment)),
            supporting = stringResource(R.string.recognition_alignment_hint),
        )
    }

    // ── Column search window ───────────────────────────────────────────────
    SectionHeader(stringResource(R.string.recognition_group_column))
    ListGroup {
        IntSlider(
            title = stringResource(R.string.recognition_column_window),
            explanation = stringResource(R.string.recognition_column_window_hint),
            value = settings.columnWindowRows,
            range = RecognitionLimits.columnWindowRows,
            enabled = enabled,
            onChangeFinished = { value ->
                controller.changeRecognition { it.copy(columnWindowRows = value) }
            },
        )
        ListDivider()
        // The upper bound is capped at the current window size, so this slider cannot go above
        // columnWindowRows. For example, with limits 1..10 and a window of 4, the range is 1..4.
        IntSlider(
            title = stringResource(R.string.recognition_column_minimum),
            explanation = stringResource(R.string.recognition_column_minimum_hint),
            value = settings.columnMinimumRows,
            range = RecognitionLimits.columnMinimumRows.first..
                minOf(RecognitionLimits.columnMinimumRows.last, settings.columnWindowRows),
            enabled = enabled,
            onChangeFinished = { value ->
                controller.changeRecognition { it.copy(columnMinimumRows = value) }
            },
        )
    }

    // ── Capitals rule ──────────────────────────────────────────────────────
    SectionHeader(stringResource(R.string.recognition_group_capitals))
    ListGroup {
        SwitchSetting(
            title = stringResource(R.string.recognition_capitals),
            explanation = stringResource(R.string.recognition_capitals_hint),
            checked = settings.capitalsRuleEnabled,
            enabled = enabled,
            onChange = { checked ->
                controller.changeRecognition { it.copy(capitalsRuleEnabled = checked) }
            },
        )
        ListDivider()
        // The minimum-letters slider only matters while the capitals rule is on, so it is disabled
        // when the switch is off.
        IntSlider(
            title = stringResource(R.string.recognition_capitals_letters),
            explanation = stringResource(R.string.recognition_capitals_letters_hint),
            value = settings.capitalsMinimumLetters,
            range = RecognitionLimits.capitalsMinimumLetters,
            enabled = enabled && settings.capitalsRuleEnabled,
            onChangeFinished = { value ->
                controller.changeRecognition { it.copy(capitalsMinimumLetters = value) }
            },
        )
    }

    // ── Subtitle language ──────────────────────────────────────────────────
    SectionHeader(stringResource(R.string.recognition_group_language))
    ListGroup {
        Column(modifier = Modifier
            .selectableGroup()
            .padding(horizontal = Spacing.large, vertical = Spacing.medium)) {
            // There is one radio row for each offered language, and it is selected when it equals
            // the stored language. If the stored language is not in offeredLanguages, no row is
            // selected. Each click writes its language at once instead of waiting for a release.
            for (language in state.offeredLanguages) {
                RadioRow(
                    text = language.nativeName,
                    isSelected = settings.subtitleLanguage == language,
                    onClick = {
                        controller.changeRecognition { it.copy(subtitleLanguage = language) }
                    },
                    enabled = enabled,
                )
            }
        }
        GroupNote(stringResource(R.string.recognition_language_hint))
    }

    // ── Timing and confidence ──────────────────────────────────────────────
    SectionHeader(stringResource(R.string.recognition_group_speed))
    ListGroup {
        // Confidence uses the finest step, 0.01, and shows as a percent, so 0.87 reads as 87. Its
        // hundredths match the two-decimal rounding used on commit.
        SettingSlider(
            title = stringResource(R.string.recognition_single_confidence),
            explanation = stringResource(R.string.recognition_single_confidence_hint),
            valueText = { stringResource(R.string.recognition_value_percent, it.percent()) },
            value = settings.singleSightingConfidence.toFloat(),
            range = RecognitionLimits.singleSightingConfidence.toFloatRange(),
            step = 0.01f,
            enabled = enabled,
            onChangeFinished = { value ->
                controller.changeRecognition { it.copy(singleSightingConfidence = value.toRounded()) }
            },
        )
        ListDivider()
        // This integer is committed only on release, clamped to the single-sighting letter limits.
        IntSlider(
            title = stringResource(R.string.recognition_single_letters),
            explanation = stringResource(R.string.recognition_single_letters_hint),
            value = settings.singleSightingMinimumLetters,
            range = RecognitionLimits.singleSightingMinimumLetters,
            enabled = enabled,
            onChangeFinished = { value ->
                controller.changeRecognition { it.copy(singleSightingMinimumLetters = value) }
            },
        )
        ListDivider()
        // The frame count comes from RecognitionLimits.confirmFrames; IntSlider rounds the drag to
        // a whole number before committing.
        IntSlider(
            title = stringResource(R.string.recognition_confirm_frames),
            explanation = stringResource(R.string.recognition_confirm_frames_hint),
            value = settings.confirmFrames,
            range = RecognitionLimits.confirmFrames,
            enabled = enabled,
            onChangeFinished = { value ->
                controller.changeRecognition { it.copy(confirmFrames = value) }
            },
        )
        ListDivider()
        // This slider moves in 0.1 steps and shows the value as seconds. It is stored rounded to
        // two decimals, like the other float settings.
        SettingSlider(
            title = stringResource(R.string.recognition_repeat_gap),
            explanation = stringResource(R.string.recognition_repeat_gap_hint),
            valueText = { stringResource(R.string.recognition_value_seconds, it) },
            value = settings.repeatGap.toFloat(),
            range = RecognitionLimits.repeatGap.toFloatRange(),
            step = 0.1f,
            enabled = enabled,
            onChangeFinished = { value ->
                controller.changeRecognition { it.copy(repeatGap = value.toRounded()) }
            },
        )
    }

    // The button only opens the confirmation dialog; the reset itself happens in the dialog's
    // confirm handler.
    GameSecondaryButton(
        text = stringResource(R.string.recognition_reset),
        onClick = { confirmReset = true },
        modifier = Modifier.padding(top = Spacing.extraLarge).fillMaxWidth(),
        enabled = enabled,
    )
    // The built-in note shows next to the reset button only when the active profile is marked
    // built-in.
    if (isBuiltIn) HintText(stringResource(R.string.recognition_builtin_note))

    if (confirmReset) {
        // Confirming calls resetRecognition and then clears the flag to close the dialog.
        // Cancelling only clears the flag, so nothing changes.
        GameDialog(
            title = stringResource(R.string.recognition_reset_title, activeName),
            confirmLabel = stringResource(R.string.recognition_reset),
            onConfirm = {
                controller.resetRecognition()
                confirmReset = false
            },
            cancelLabel = stringResource(R.string.cancel),
            onCancel = { confirmReset = false },
        ) { HintText(stringResource(R.string.recognition_reset_confirm)) }
    }
}

/**
 * This maps each alignment to the string resource shown in the read-only position row.
 */
@StringRes
private fun alignmentText(alignment: SubtitleAlignment?): Int = when (alignment) {
    SubtitleAlignment.Left -> R.string.recognition_alignment_left
    SubtitleAlignment.Centered -> R.string.recognition_alignment_centered
    SubtitleAlignment.Right -> R.string.recognition_alignment_right
    // Alignment not known yet.
    null -> R.string.recognition_alignment_unknown
}

/** A boolean setting shown as a [SwitchRow]. */
@Composable
private fun SwitchSetting(
    title: String,
    explanation: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // Passes the arguments straight through to SwitchRow, with the explanation shown as supporting
    // text.
    SwitchRow(
        label = title,
        checked = checked,
        onCheckedChange = onChange,
        supporting = explanation,
        enabled = enabled,
    )
}

/**
 * An integer setting: a [SettingSlider] over the stored value, committed once on release and
 * clamped to [range].
 */
@Composable
private fun IntSlider(
    title: String,
    explanation: String,
    value: Int,
    range: IntRange,
    enabled: Boolean,
    onChangeFinished: (Int) -> Unit,
) {
    // The int range becomes a float range with step 1, so the slider snaps to whole numbers; range
    // 2..8 gives 6 steps. On release the float is rounded and clamped into range, so 3.9999
    // commits as 4.
    SettingSlider(
        title = title,
        explanation = explanation,
        valueText = { stringResource(R.string.recognition_value_count, it.roundToInt()) },
        value = value.toFloat(),
        range = range.first.toFloat()..range.last.toFloat(),
        step = 1f,
        enabled = enabled,
        onChangeFinished = { onChangeFinished(it.roundToInt().coerceIn(range)) },
    )
}

/**
 * One float setting. Keeps its own drag position and commits only on release, and only when the
 * value has actually changed.
 */
@Composable
private fun SettingSlider(
    title: String,
    explanation: String,
    valueText: @Composable (Float) -> String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    step: Float,
    enabled: Boolean,
    onChangeFinished: (Float) -> Unit,
) {
    // Drag position, reset whenever the stored value changes.
    var dragged by remember(value) { mutableFloatStateOf(value.coerceIn(range)) }
    // The step count is the range width divided by the step and rounded. For example, 0.1..0.5
    // with step 0.05 gives 8, and SliderRow receives 7. A zero-width range gives 0, which disables
    // the slider, and coerceAtLeast keeps the passed count from going negative. coerceIn above
    // keeps the drag start inside the range even if the stored value lies outside it.
    val steps = ((range.endInclusive - range.start) / step).roundToInt()
    // On release the value is sent only if its hundredths differ from the stored value's. A stored
    // 0.35 and a dragged 0.3500001 both give 35, so no write happens.
    SliderRow(
        label = title,
        valueText = valueText(dragged),
        value = dragged,
        onValueChange = { dragged = it },
        valueRange = range,
        steps = (steps - 1).coerceAtLeast(0),
        enabled = enabled && steps > 0,
        supporting = explanation,
        onValueChangeFinished = {
            // Compared in hundredths.
            if (dragged.toHundredths() != value.toHundredths()) onChangeFinished(dragged)
        },
    )
}

/**
 * Converts the Double limits from RecognitionLimits to the Float range the slider works with;
 * stored values go back to Double through toRounded.
 */
private fun ClosedFloatingPointRange<Double>.toFloatRange(): ClosedFloatingPointRange<Float> =
    start.toFloat()..endInclusive.toFloat()

/**
 * This is used only to compare the drag with the stored value. It rounds to the nearest hundredth,
 * so differences below 0.005 count as equal.
 */
private fun Float.toHundredths(): Int = (this * 100.0).roundToInt()

/**
 * The display twin of toHundredths uses the same formula, so the percent shown and the change
 * check always agree; 0.875 shows as 88.
 */
private fun Float.percent(): Int = (this * 100.0).roundToInt()

/** Rounded to two decimal places. */
private fun Float.toRounded(): Double = (this * 100.0).roundToInt() / 100.0
