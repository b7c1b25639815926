/*
 * Lays out a gate screen as one full-screen column on the app background that scrolls vertically,
 * with the header above the content.
 */
package dev.telsalio.android.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.bg

/** A gate screen (offline, no subscription, camera permission): the header, then the content below it. */
@Composable
internal fun GateInfoLayout(header: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Order matters: the background comes before systemBarsPadding, so it also fills behind the
    // bars. The inner padding comes after verticalScroll, so it scrolls with the content. spacedBy
    // puts Spacing.large between children and centers them vertically when there is room.
    Column(
        Modifier.fillMaxSize().background(bg).systemBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.permissionEdge, vertical = Spacing.section),
        verticalArrangement = Arrangement.spacedBy(Spacing.large, Alignment.CenterVertically),
    ) {
        header()
        content()
    }
}
