/*
 * Renders the version card from UpdateUiState as a header plus a group whose content depends on
 * the update status. When the caller flags details as requested, an effect scrolls the whole
 * column into view and then reports back through onDetailsShown. An available update shows a
 * tappable title row, localized release notes and a download button, and both the row and the
 * button call onDownload. Otherwise only the installed version is shown, with an extra "latest"
 * line when it is up to date.
 */
package dev.telsalio.android.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import dev.telsalio.account.UpdateStatus
import dev.telsalio.account.UpdateUiState
import dev.telsalio.account.releaseNotesFor
import dev.telsalio.android.R
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.components.InfoRow
import dev.telsalio.android.ui.components.ListDivider
import dev.telsalio.android.ui.components.ListGroup
import dev.telsalio.android.ui.components.ListRow
import dev.telsalio.android.ui.components.SectionHeader
import dev.telsalio.android.ui.theme.Spacing

/**
 * The "Version" card: the installed app version and whether a newer build is published,
 * with its release notes and a download button.
 */
@Composable
fun VersionSection(
    update: UpdateUiState,
    installedVersionName: String,
    isDetailsRequested: Boolean,
    onDetailsShown: () -> Unit,
    onDownload: () -> Unit,
) {
    // remember keeps one requester across recompositions, so the modifier and the effect share the
    // same object.
    val detailsRequester = remember { BringIntoViewRequester() }
    // Scroll the card into view when its details were requested.
    LaunchedEffect(isDetailsRequested) {
        // The effect reruns whenever the flag changes, including to false, and this guard skips
        // scrolling then.
        if (isDetailsRequested) {
            detailsRequester.bringIntoView()
            // Runs only after the suspending scroll returns, so the caller learns the card is
            // visible.
            onDetailsShown()
        }
    }
    Column(
        Modifier.bringIntoViewRequester(detailsRequester),
    ) {
        SectionHeader(stringResource(R.string.settings_version_section))

        ListGroup {
            when (val status = update.status) {
                is UpdateStatus.Available -> {
                    ListRow(
                        title = stringResource(R.string.settings_version_available, status.info.versionName),
                        onClick = onDownload,
                    )
                    // The notes are picked using the app_language resource string, so they follow
                    // the UI locale.
                    val notes = releaseNotesFor(status.info.notes, stringResource(R.string.app_language))
                    // The divider is drawn only when there are notes to separate from the title
                    // row.
                    if (notes.isNotEmpty()) ListDivider()
                    notes.forEach { GroupNote(it) }
                    GamePrimaryButton(
                        text = stringResource(R.string.update_download),
                        onClick = onDownload,
                        modifier = Modifier.padding(Spacing.large),
                    )
                }
                UpdateStatus.UpToDate ->
                    InfoRow(
                        title = stringResource(R.string.settings_version_current, installedVersionName),
                        supporting = stringResource(R.string.settings_version_latest),
                    )
                UpdateStatus.Unknown ->
                    InfoRow(stringResource(R.string.settings_version_current, installedVersionName))
            }
        }
    }
}
