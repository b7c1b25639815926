/*
 * Renders the Profile part of the settings screen from a SettingsUiState: a single-choice list of
 * profiles, buttons to create, rename and delete one, hints, a row that opens recognition
 * settings, and whichever profile dialog is open. ProfileSection's only local state is the dialog
 * value. The buttons set it, and each dialog clears it through its dismiss or cancel callback.
 * Profile changes go out through SettingsController calls, and the list redraws from the next
 * state passed in. The private helpers below are used only by ProfileSection.
 */
package dev.telsalio.android.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import dev.telsalio.android.R
import dev.telsalio.android.ui.components.ButtonSize
import dev.telsalio.android.ui.components.GameDialog
import dev.telsalio.android.ui.components.GameSecondaryButton
import dev.telsalio.android.ui.components.ListGroup
import dev.telsalio.android.ui.components.ListRow
import dev.telsalio.android.ui.components.RadioRow
import dev.telsalio.android.ui.components.SectionHeader
import dev.telsalio.android.ui.components.telsaLioTextFieldColors
import dev.telsalio.android.ui.components.pressFill
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.bg
import dev.telsalio.android.ui.theme.card
import dev.telsalio.android.ui.theme.disabledFg
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.line
import dev.telsalio.android.ui.theme.lime
import dev.telsalio.android.ui.theme.limePressed
import dev.telsalio.session.ProfileSummary
import dev.telsalio.session.SettingsController
import dev.telsalio.session.SettingsUiState

/**
 * Settings ▸ Profile — every profile gets its own radio row, with New / Rename / Delete right
 * under the list. Built-in profiles can't be renamed or deleted.
 *
 * The creation sheet asks for both a name and which profile to inherit from, defaulting to the
 * active one.
 *
 * While [isRunGoing] is set, selecting, creating, renaming and deleting profiles are all
 * disabled.
 */
@Composable
fun ProfileSection(
    state: SettingsUiState,
    controller: SettingsController,
    isRunGoing: Boolean,
    onOpenRecognition: () -> Unit,
) {
    // Dialog state: which sheet is open, and for which profile.
    var dialog by remember { mutableStateOf<ProfileDialog?>(null) }

    // Null when there are no profiles or when activeProfileId matches none of them. In that case
    // the rename and delete buttons, the hints and the recognition row are all left out.
    val active = state.profiles.firstOrNull { it.id == state.activeProfileId }
    // A missing active profile counts as not built-in, but every use of this flag sits behind an
    // active != null check.
    val activeIsBuiltIn = active?.isBuiltIn == true

    SectionHeader(stringResource(R.string.settings_profile_section))

    // The hint appears above an empty Column, so the button row that follows still offers New.
    if (state.profiles.isEmpty()) {
        HintText(stringResource(R.string.settings_profile_none))
    }

    // selectableGroup groups the radio rows so that accessibility services treat them as one
    // single-choice set.
    Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(Spacing.small)) {
        state.profiles.forEach { profile ->
            ProfileChoiceRow(
                name = profile.name,
                isSelected = profile.id == state.activeProfileId,
                enabled = !isRunGoing,
                onSelect = { controller.selectProfile(profile.id) },
            )
        }
    }

    // Create / rename / delete, under the list they act on. All are disabled while a game runs;
    // rename/delete act on the active profile, so they also need it not to be built-in.
    Row(
        Modifier.padding(top = Spacing.small),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        // New does not depend on an active profile. CreateProfileDialog picks its own source when
        // there is none.
        GameSecondaryButton(
            stringResource(R.string.settings_profile_new),
            { dialog = ProfileDialog.Create },
            size = ButtonSize.Small,
            enabled = !isRunGoing,
        )
        // The Kotlin smart cast lets the Rename and Delete lambdas capture the non-null active
        // profile. Each dialog then holds that snapshot, not a later lookup.
        if (active != null) {
            GameSecondaryButton(
                stringResource(R.string.settings_profile_rename),
                { dialog = ProfileDialog.Rename(active) },
                size = ButtonSize.Small,
                enabled = !isRunGoing && !activeIsBuiltIn,
            )
            GameSecondaryButton(
                stringResource(R.string.settings_profile_delete),
                { dialog = ProfileDialog.Delete(active) },
                size = ButtonSize.Small,
                enabled = !isRunGoing && !activeIsBuiltIn,
            )
        }
    }
    // At most one hint shows. The running-game lock wins over the built-in notice, matching the
    // order of the enabled checks on the buttons.
    if (active != null) {
        if (isRunGoing) HintText(stringResource(R.string.settings_profile_locked))
        else if (activeIsBuiltIn) HintText(stringResource(R.string.settings_profile_builtin_hint))
        // Recognition settings stay reachable even while a run is going or the profile is
        // built-in. Only whether an active profile exists matters here.
        ListGroup(Modifier.padding(top = Spacing.small)) {
            ListRow(
                title = stringResource(R.string.settings_profile_recognition),
                onClick = onOpenRecognition,
                iconRes = R.drawable.ic_settings,
            )
        }
    }

    // Binding dialog to a local val is needed for the is-checks to smart cast, because a delegated
    // var cannot be smart cast.
    when (val open = dialog) {
        null -> Unit
        // activeProfileId may be null here, and CreateProfileDialog then falls back to the first
        // listed profile.
        ProfileDialog.Create -> CreateProfileDialog(
            profiles = state.profiles,
            initialSourceId = state.activeProfileId,
            onConfirm = { name, sourceId -> controller.createProfileFrom(name, sourceId) },
            onDismiss = { dialog = null },
        )
        is ProfileDialog.Rename -> NameDialog(
            initialName = open.profile.name,
            onConfirm = { controller.renameProfile(open.profile.id, it) },
            onDismiss = { dialog = null },
        )
        is ProfileDialog.Delete -> GameDialog(
            title = stringResource(R.string.settings_profile_delete_title, open.profile.name),
            confirmLabel = stringResource(R.string.settings_profile_delete),
            onConfirm = { controller.deleteProfile(open.profile.id); dialog = null },
            cancelLabel = stringResource(R.string.cancel),
            onCancel = { dialog = null },
        )
    }
}

/**
 * The minimum row height. Longer names can make a row taller through heightIn.
 */
private val ProfileRowHeight = 60.dp
private val CheckSize = 22.dp

/**
 * A profile row with radio semantics (single choice, screen readers announce the selected row),
 * drawn as a rounded pill whose fill switches on press. The selected row is filled and shows a
 * check mark; the others get a thin border.
 */
@Composable
private fun ProfileChoiceRow(
    name: String,
    isSelected: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
) {
    // One remembered interaction source is shared by pressFill and selectable, so presses seen by
    // selectable drive the custom fill.
    val shape = RoundedCornerShape(Radius.card)
    val interaction = remember { MutableInteractionSource() }

    // The selected row uses lime and limePressed. Unselected rows use bg and switch to card while
    // pressed.
    val fill = if (isSelected) lime else bg
    val pressFill = if (isSelected) limePressed else card
    // Only unselected rows get the 1dp line border, so the lime fill alone marks the selection.
    val border = if (isSelected) null else BorderStroke(1.dp, line)

    // Modifier order matters. pressFill and selectable come before heightIn and padding, so the
    // fill and the touch target cover the full row, including its horizontal padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressFill(shape, fill, pressFill, interaction, border)
            .selectable(
                selected = isSelected,
                interactionSource = interaction,
                indication = null, // the press fill is the feedback — no stock ripple over it
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onSelect,
            )
            .heightIn(min = ProfileRowHeight)
            .padding(horizontal = Spacing.inCard),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap),
    ) {
        // weight(1f) takes the remaining width, which pushes the check icon to the end edge. The
        // text dims to disabledFg while a run is going.
        Text(
            text = name,
            style = TelsaLioType.button,
            color = if (enabled) ink else disabledFg,
            modifier = Modifier.weight(1f),
        )
        // The icon has no contentDescription because the selectable semantics already report the
        // selected state to screen readers.
        if (isSelected) {
            Icon(
                painter = painterResource(R.drawable.ic_check),
                contentDescription = null,
                tint = if (enabled) ink else disabledFg,
                modifier = Modifier.size(CheckSize),
            )
        }
    }
}

/**
 * Single text field dialog used for renaming. Because the when branch leaves composition once
 * dialog is null, each opening starts again from initialName.
 */
@Composable
private fun NameDialog(initialName: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf(initialName) }
    // Confirm stays disabled for blank input, and the saved name is trimmed. For example, "   "
    // keeps Save disabled, while " Kids " saves "Kids". After confirming it calls onDismiss so the
    // parent clears its dialog state.
    GameDialog(
        title = stringResource(R.string.settings_profile_name_label),
        confirmLabel = stringResource(R.string.settings_save),
        onConfirm = { onConfirm(name.trim()); onDismiss() },
        confirmEnabled = name.isNotBlank(),
        cancelLabel = stringResource(R.string.cancel),
        onCancel = onDismiss,
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            colors = telsaLioTextFieldColors(),
        )
    }
}

/**
 * Asks for a name and the profile to copy from. The source defaults to [initialSourceId], or to
 * the first profile when that is null.
 */
@Composable
private fun CreateProfileDialog(
    profiles: List<ProfileSummary>,
    initialSourceId: String?,
    onConfirm: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The name starts empty, so Save is disabled until something non-blank is typed.
    var name by remember { mutableStateOf("") }
    // With no profiles and a null initialSourceId this stays null, and confirm stays disabled.
    var sourceId by remember {
        mutableStateOf(initialSourceId ?: profiles.firstOrNull()?.id)
    }
    // The local copy lets the smart cast in onConfirm and the comparisons below see a non-null
    // String.
    val chosenSource = sourceId
    // onDismiss runs even if chosenSource is null, so confirming always closes the dialog. The
    // enabled check keeps that path from being reached with a null source.
    GameDialog(
        title = stringResource(R.string.settings_profile_new),
        confirmLabel = stringResource(R.string.settings_save),
        onConfirm = {
            if (chosenSource != null) onConfirm(name.trim(), chosenSource)
            onDismiss()
        },
        confirmEnabled = name.isNotBlank() && chosenSource != null,
        cancelLabel = stringResource(R.string.cancel),
        onCancel = onDismiss,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.small)) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                colors = telsaLioTextFieldColors(),
                label = { Text(stringResource(R.string.settings_profile_name_label)) },
            )
            Text(
                text = stringResource(R.string.settings_profile_create_from),
                style = TelsaLioType.button,
                color = ink,
            )
            // Tapping a row only updates the local sourceId. Nothing reaches the controller until
            // Save is pressed.
            Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.Top) {
                profiles.forEach { profile ->
                    RadioRow(
                        text = profile.name,
                        isSelected = profile.id == chosenSource,
                        onClick = { sourceId = profile.id },
                    )
                }
            }
        }
    }
}
