/*
 * Renders the Characters settings section from a SettingsUiState and sends the user's choices back
 * to a SettingsController. CharactersSection walks state.characters in order and gives each
 * CharacterRow two callbacks already bound to that character's id, so the row never touches the
 * controller. Each row is driven only by its CharacterView fields. isVoiceFromGameProfile picks
 * between the gender picker and a lock note. isPreviewing sets the preview button's label and
 * whether it is enabled. The picker's labels come from labelRes, which maps each Gender to a
 * string resource.
 */
package dev.telsalio.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.telsalio.android.R
import dev.telsalio.android.ui.components.ButtonSize
import dev.telsalio.android.ui.components.ChoicePill
import dev.telsalio.android.ui.components.GameSecondaryButton
import dev.telsalio.android.ui.components.InfoRow
import dev.telsalio.android.ui.components.ListDivider
import dev.telsalio.android.ui.components.ListGroup
import dev.telsalio.android.ui.components.SectionHeader
import dev.telsalio.android.ui.components.SegmentedRow
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.lime
import dev.telsalio.core.Gender
import dev.telsalio.session.CharacterView
import dev.telsalio.session.SettingsController
import dev.telsalio.session.SettingsUiState

/**
 * "Characters" settings section.
 *
 * One row per [CharacterView]: its name, its voice, a gender picker, and a Preview button that
 * speaks the voice.
 */
@Composable
fun CharactersSection(
    state: SettingsUiState,
    controller: SettingsController,
) {
    SectionHeader(stringResource(R.string.settings_characters_section))

    ListGroup {
        // With no characters, only this empty-state row is drawn, because the loop below then adds
        // nothing, not even a divider.
        if (state.characters.isEmpty()) {
            InfoRow(title = stringResource(R.string.settings_characters_empty), titleColor = ink2)
        }
        state.characters.forEachIndexed { index, character ->
            if (index > 0) ListDivider()
            CharacterRow(
                character = character,
                onGenderChange = { controller.setGender(character.id, it) },
                onPreview = { controller.previewVoice(character.id) },
            )
        }
    }
}

/** The offered genders, in picking order. */
private val PickableGenders = listOf(Gender.Male, Gender.Female, Gender.Narrator)

/**
 * Lays out one character as a single row. The weighted text column takes whatever width is left
 * once the gender control and the preview button have taken their natural widths.
 */
@Composable
private fun CharacterRow(
    character: CharacterView,
    onGenderChange: (Gender) -> Unit,
    onPreview: () -> Unit,
) {
    // Unknown is not offered in the picker; it shows as Male.
    val gender = if (character.gender == Gender.Unknown) Gender.Male else character.gender

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Size.listRow)
            .padding(horizontal = Spacing.large, vertical = Spacing.small),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets this column shrink first when space is tight, so the name and voice
        // lines ellipsize rather than squeezing the picker or the button.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Spacing.hairline),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            ) {
                // weight with fill = false lets a short name take only its own width, so the main
                // label sits right after it. A long name is capped and ellipsized instead of
                // pushing the label off the row.
                Text(
                    text = character.name,
                    style = TelsaLioType.button,
                    color = ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (character.isMain) {
                    // A short label against a lime ground.
                    Text(
                        text = stringResource(R.string.character_main).uppercase(),
                        style = TelsaLioType.labelS,
                        color = ink,
                        modifier = Modifier
                            .background(lime, CircleShape)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
            }
            // The voice name is formatted into the character_voice string, and it is cut to one
            // line like the name.
            Text(
                text = stringResource(R.string.character_voice, character.voiceName),
                style = TelsaLioType.caption,
                color = ink2,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        if (character.isVoiceFromGameProfile) {
            // The voice comes from the game's profile, so the row shows why the picker is missing.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.compact),
            ) {
                // The lock gets no content description because the text beside it already states
                // the reason.
                Icon(
                    painter = painterResource(R.drawable.ic_lock),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = ink2,
                )
                Text(
                    text = stringResource(R.string.character_voice_from_game_profile),
                    style = TelsaLioType.caption,
                    color = ink2,
                )
            }
        } else {
            // The picker compares against the mapped gender, not the stored one. A character
            // stored as Unknown therefore shows Male selected, and tapping Male still calls
            // onGenderChange with Male.
            SegmentedRow {
                for (item in PickableGenders) {
                    // Tapping an already selected pill still calls onGenderChange; nothing here
                    // filters out a repeated choice.
                    ChoicePill(
                        text = stringResource(item.labelRes()),
                        isSelected = item == gender,
                        onClick = { onGenderChange(item) },
                    )
                }
            }
        }

        // While isPreviewing is true the button shows the previewing label and is disabled. This
        // row cannot start another preview for the character until the state clears the flag.
        GameSecondaryButton(
            text = stringResource(
                if (character.isPreviewing) R.string.character_previewing else R.string.character_preview,
            ),
            onClick = onPreview,
            enabled = !character.isPreviewing,
            size = ButtonSize.Small,
        )
    }
}

/** A gender's name. */
private fun Gender.labelRes(): Int = when (this) {
    // The when has no else branch, so a new Gender value would not compile until it is given a
    // label here.
    Gender.Female -> R.string.gender_female
    Gender.Narrator -> R.string.gender_narrator
    // Male, and Unknown (never offered, but the `when` has to cover it): male-default.
    Gender.Male, Gender.Unknown -> R.string.gender_male
}
