/*
 * Lays out the sign-in screen as two side-by-side panes: a branded sky panel with logo, status
 * chip, headline and tagline, and a form pane with welcome text, the sign-in button and legal
 * links. The caller owns the signing-in state. The screen only reflects it in the button and
 * passes taps back through onSignIn. Legal links read their URLs from string resources and open
 * them with openWebPage, using the context captured during composition.
 */
package dev.telsalio.android.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration

import dev.telsalio.android.R
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.components.Logo
import dev.telsalio.android.ui.components.SkyBackground
import dev.telsalio.android.ui.components.StatusPill
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.bg
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.ink3
import dev.telsalio.android.ui.theme.lime
import dev.telsalio.android.ui.theme.skyChip

/**
 * Sign-in screen: a sky panel on the left and the sign-in form with legal links on the right.
 */
@Composable
fun SignInScreen(
    isSigningIn: Boolean,
    onSignIn: () -> Unit,
) {
    // The weights 5f and 4f split the row width 5:4. On a 900dp-wide screen the sky pane gets
    // 500dp and the form pane gets 400dp.
    Row(
        modifier = Modifier.fillMaxSize(),
    ) {
        SkyBackground(
            modifier = Modifier.weight(5f).fillMaxHeight(),
        ) {
            // systemBarsPadding comes first, so the content clears the system bars before the
            // extra Spacing.large + Spacing.extraLarge inset is added.
            Column(
                modifier = Modifier.systemBarsPadding().padding(Spacing.large + Spacing.extraLarge),
                verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            ) {
                Logo()
                StatusPill(stringResource(R.string.sign_in_chip), dotColor = lime, fill = skyChip, textColor = Color.White)
                Text(stringResource(R.string.sign_in_headline), color = Color.White, style = TelsaLioType.display)
                Text(stringResource(R.string.sign_in_tagline), color = Color.White, style = TelsaLioType.body)
            }
        }

        // background is applied before systemBarsPadding, so the bg color fills the area behind
        // the system bars while only the content is inset.
        Column(
            modifier = Modifier
                .weight(4f)
                .fillMaxHeight()
                .background(bg)
                .systemBarsPadding()
                .padding(Spacing.large + Spacing.extraLarge),
            verticalArrangement = Arrangement.Center,
        ) {
            // The resource text is converted with uppercase() at runtime, so the string resource
            // itself can stay in normal case.
            Text(
                text = stringResource(R.string.sign_in_label).uppercase(),
                color = ink3,
                style = TelsaLioType.label,
            )
            Spacer(modifier = Modifier.height(Spacing.small))
            // maxLines = 2 limits the welcome text to two lines, and any longer text is cut off.
            Text(
                text = stringResource(R.string.sign_in_welcome),
                color = ink,
                style = TelsaLioType.headline,
                maxLines = 2,
            )
            Spacer(modifier = Modifier.height(Spacing.medium))
            Text(
                text = stringResource(R.string.sign_in_description),
                color = ink2,
                style = TelsaLioType.bodyS,
            )
            Spacer(modifier = Modifier.height(Spacing.extraLarge))
            // While isSigningIn is true, the label switches to the busy string and the button gets
            // enabled = false. It returns to the normal label and enabled state once the caller
            // sets isSigningIn back to false.
            GamePrimaryButton(
                text = stringResource(if (isSigningIn) R.string.sign_in_busy else R.string.sign_in_button),
                onClick = onSignIn,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSigningIn,
            )
            Spacer(modifier = Modifier.height(Spacing.small))
            LegalLinks()
        }
    }
}

@Composable
private fun LegalLinks() {
    // LocalContext.current and stringResource can only be read during composition, not inside
    // onClick lambdas. So the context and both URLs are captured here, and the click handlers
    // close over them.
    val context = LocalContext.current
    val privacyUrl = stringResource(R.string.legal_privacy_url)
    val termsUrl = stringResource(R.string.legal_terms_url)

    Column {
        LinkText(
            text = stringResource(R.string.legal_privacy_policy),
            onClick = { openWebPage(context, privacyUrl) },
        )
        LinkText(
            text = stringResource(R.string.legal_terms),
            onClick = { openWebPage(context, termsUrl) },
        )
    }
}

@Composable
private fun LinkText(
    text: String,
    onClick: () -> Unit,
) {
    // defaultMinSize keeps each link at least Size.touchTarget tall even though the caption text
    // is smaller. clickable on the Box makes that whole area tappable, and Role.Button reports it
    // as a button to accessibility services.
    Box(
        modifier = Modifier
            .defaultMinSize(minHeight = Size.touchTarget)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        // copy() keeps every caption style attribute and only adds the underline that marks the
        // text as a link.
        Text(
            text = text,
            color = ink2,
            style = TelsaLioType.caption.copy(textDecoration = TextDecoration.Underline),
        )
    }
}
