package dev.telsalio.android.ui.settings

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.telsalio.android.R
import dev.telsalio.android.ui.components.pressableSurface
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.bg
import dev.telsalio.android.ui.theme.card
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.line
import dev.telsalio.android.ui.theme.lime
import dev.telsalio.android.ui.theme.pressed
import dev.telsalio.android.ui.theme.surface
import dev.telsalio.session.SettingsProblem

// Shared building blocks for every settings screen.
//
// Every settings page has the same shape: a title on the left and the
// page's content scrolling on the right. [SettingsPage] holds that shape
// once; a screen is just a title and a body.

/** How tall a [NavItem] is. */
private val NavItemHeight = 44.dp

/** Horizontal padding of a page's content column. */
private val ContentPaddingHorizontal = 28.dp

/**
 * The one tablet layout every settings screen shares.
 *
 * A page is a fixed [title], an optional [nav] rail on a tinted column,
 * and the page's own [content] beside it on the app background, scrolling
 * vertically.
 *
 * Two things do not belong to the page and therefore pass in rather than
 * live here:
 *  - the **back button**'s navigation;
 *  - the app's **snackbar host** state.
 *
 * @param heading An optional title that sits inside the content column
 *   above the content.
 */
@Composable
fun SettingsPage(
    title: String,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
    heading: String? = null,
    nav: @Composable (ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The Row and the SnackbarHost share this Box so the host is drawn after the page and overlays
    // it rather than taking a slot in the layout.
    Box(Modifier.fillMaxSize().background(bg)) {
        Row(Modifier.fillMaxSize()) {
            // Title and page navigation live on the left rail.
            Column(
                Modifier
                    .width(Size.nav)
                    .fillMaxHeight()
                    .background(surface)
                    .systemBarsPadding()
                    .padding(Spacing.large),
                verticalArrangement = Arrangement.spacedBy(Spacing.small),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                ) {
                    Box(
                        Modifier
                            .size(Size.touchTarget)
                            .pressableSurface(
                                shape = CircleShape,
                                normal = bg,
                                pressed = card,
                                onClick = onBack,
                                border = BorderStroke(1.dp, line),
                            ),
                        Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_back),
                            contentDescription = stringResource(R.string.back),
                            modifier = Modifier.size(24.dp),
                            tint = ink,
                        )
                    }
                    // weight(1f) gives the title only the width the back button leaves, so a long
                    // title wraps to three lines and is then cut with an ellipsis.
                    Text(
                        title,
                        color = ink,
                        style = TelsaLioType.titleL,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
                // With no nav, the rail holds only the back button and title.
                if (nav != null) {
                    Column(
                        Modifier.padding(top = Spacing.small),
                        verticalArrangement = Arrangement.spacedBy(Spacing.small),
                        content = nav,
                    )
                }
            }

            // Insets sit before verticalScroll so the system-bar gap stays fixed while content
            // scrolls beneath it, and the padding after verticalScroll scrolls with the content.
            // weight(1f) gives this column all the width left once the fixed-width rail is laid
            // out.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .systemBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = ContentPaddingHorizontal, vertical = Spacing.extraLarge),
                verticalArrangement = Arrangement.spacedBy(Spacing.small),
            ) {
                // The heading's bottom padding adds to the column's spacedBy gap, so the heading
                // sits Spacing.small further from the content than the content items sit from each
                // other. With a null heading, the content starts at the top.
                if (heading != null) {
                    Text(
                        heading,
                        color = ink,
                        style = TelsaLioType.headline,
                        modifier = Modifier.padding(bottom = Spacing.small),
                    )
                }
                content()
            }
        }

        // The host's own systemBarsPadding keeps snackbars clear of the navigation bar, since the
        // Box itself fills the whole screen.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .systemBarsPadding(),
        )
    }
}

/**
 * A row in a left page rail, highlighted when selected.
 */
@Composable
fun NavItem(
    label: String,
    @DrawableRes iconRes: Int,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so whatever it sets applies outside the pill. heightIn
    // only sets a minimum of NavItemHeight, so a two-line label makes the row taller instead of
    // clipping it. RoundedCornerShape(50) is a percentage, which gives fully round ends.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = NavItemHeight)
            .pressableSurface(
                shape = RoundedCornerShape(50),
                normal = if (isSelected) lime else Color.Transparent,
                pressed = if (isSelected) lime else pressed,
                onClick = onClick,
                role = Role.Tab,
            )
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label next to it already names the row.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = ink,
        )
        Text(label, color = ink, style = TelsaLioType.button, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A line of explanation under a field. Muted, small.
 */
@Composable
fun HintText(text: String, modifier: Modifier = Modifier) {
    // There is no bottom padding, so whatever follows the hint decides the gap under it.
    Text(
        text,
        color = ink2,
        style = TelsaLioType.caption,
        modifier = modifier.fillMaxWidth().padding(start = Spacing.small, top = Spacing.small, end = Spacing.small),
    )
}

/** A consequence note at the foot of a settings group. */
@Composable
fun GroupNote(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        color = ink2,
        style = TelsaLioType.caption,
        modifier = modifier.fillMaxWidth().padding(horizontal = Spacing.large, vertical = Spacing.medium),
    )
}

/** Render a what-went-wrong token in the user's language. */
@Composable
fun problemText(problem: SettingsProblem): String = stringResource(
    when (problem) {
        SettingsProblem.SettingsNotSaved -> R.string.problem_settings_not_saved
        SettingsProblem.ProfileNotSaved -> R.string.problem_profile_not_saved
        SettingsProblem.PreviewUnavailable -> R.string.problem_preview_unavailable
    },
)
