/*
 * Renders a settings card where the user picks the app's interface language, holding the choice as
 * a local draft until Save passes it to AppCompatDelegate as the per-app locale list. The applied
 * language is read back from the application locales on each composition, and the draft is
 * reseeded whenever that value changes. While a run is going, the radio rows are disabled, the
 * Save/Cancel row is hidden and a caption explains the lock.
 */
package dev.telsalio.android.ui.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import dev.telsalio.android.R
import dev.telsalio.android.language.InterfaceLanguage
import dev.telsalio.android.language.interfaceLanguageOf
import dev.telsalio.android.language.languageTags
import dev.telsalio.android.ui.components.ButtonSize
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.components.GameTextButton
import dev.telsalio.android.ui.components.RadioRow
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.bg
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.line

@Composable
fun InterfaceSection(isRunGoing: Boolean, modifier: Modifier = Modifier) {
    // The applied locales are converted to a tag string and mapped to an enum value; because
    // remember is keyed on this result, a change in the applied language replaces any stale draft
    // with the new value.
    val active = interfaceLanguageOf(AppCompatDelegate.getApplicationLocales().toLanguageTags())
    // Local selection — applied only on Save.
    var selected by remember(active) { mutableStateOf(active) }
    // For example, with English applied, tapping Russian makes this true, and tapping English
    // again makes it false without needing Cancel.
    val dirty = selected != active
    Column(
        modifier = modifier
            .background(bg, RoundedCornerShape(Radius.card))
            .border(1.dp, line, RoundedCornerShape(Radius.card))
            .padding(Spacing.inCard),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        Text(
            text = stringResource(R.string.settings_interface_section).uppercase(),
            style = TelsaLioType.label,
            color = ink2,
        )
        Text(
            text = stringResource(R.string.settings_language_label),
            style = TelsaLioType.titleS,
            color = ink,
        )
        // selectableGroup marks the rows as one radio group for accessibility; rows follow the
        // enum's declaration order, and each entry needs a branch in label() since its when has no
        // else.
        Column(modifier = Modifier.selectableGroup()) {
            InterfaceLanguage.entries.forEach { language ->
                RadioRow(
                    text = language.label(),
                    isSelected = language == selected,
                    onClick = { selected = language },
                    enabled = !isRunGoing,
                )
            }
        }
        // Apply / Cancel controls — shown only when the local selection is dirty
        // and re-locale isn't locked behind an active run.
        if (dirty && !isRunGoing) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small, Alignment.End),
            ) {
                GameTextButton(
                    stringResource(R.string.cancel),
                    onClick = { selected = active },
                )
                GamePrimaryButton(
                    text = stringResource(R.string.settings_save),
                    onClick = {
                        AppCompatDelegate.setApplicationLocales(
                            LocaleListCompat.forLanguageTags(selected.languageTags()),
                        )
                    },
                    size = ButtonSize.Small,
                    iconRes = R.drawable.ic_check,
                )
            }
        }
        // This caption appears whenever a run is going, regardless of dirty, taking the place of
        // the hidden Save/Cancel row.
        if (isRunGoing) {
            Text(
                text = stringResource(R.string.settings_interface_language_locked),
                style = TelsaLioType.caption,
                color = ink2,
            )
        }
    }
}

/**
 * Labels come from string resources inside a composable, so they follow whichever locale is
 * currently in effect.
 */
@Composable
private fun InterfaceLanguage.label(): String = when (this) {
    InterfaceLanguage.System -> stringResource(R.string.language_system)
    InterfaceLanguage.Russian -> stringResource(R.string.language_russian)
    InterfaceLanguage.English -> stringResource(R.string.language_english)
}
