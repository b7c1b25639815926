/*
 * Renders the paywall for a signed-in user with no subscription, and picks one of two layouts from
 * billing.canBuy(). When buying is possible, a sky header is drawn behind a scrolling column. The
 * column holds the title row with the email pill and sign-out, then the trial offer, the tariff
 * list and a retry row. Otherwise NoOffersScreen builds a gate layout with the title, email,
 * explanation, trial offer and a retry button. Neither layout keeps state of its own: each action
 * goes out through a callback, and BillingUiState alone decides what is shown.
 */
package dev.telsalio.android.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.telsalio.account.BillingUiState
import dev.telsalio.account.CardCurrency
import dev.telsalio.android.R
import dev.telsalio.android.ui.components.ButtonSize
import dev.telsalio.android.ui.components.GameSecondaryButton
import dev.telsalio.android.ui.components.GameTextButton
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.components.SkyBackground
import dev.telsalio.android.ui.components.StatusPill
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.lime
import dev.telsalio.android.ui.theme.skyChip
import dev.telsalio.android.ui.theme.surface

import java.util.Locale

/**
 * Shown to a signed-in user without an active subscription. Lists the trial
 * and tariff offers when purchases are possible, otherwise falls back to a
 * minimal gate screen.
 */
@Composable
fun NoSubscriptionScreen(
    email: String,
    billing: BillingUiState,
    onPurchase: (tariffId: Int?) -> Unit,
    onPayByCard: (tariffId: Int, currency: CardCurrency) -> Unit,
    onCancelOrder: () -> Unit,
    onStartTrial: () -> Unit,
    onRetry: () -> Unit,
    onSignOut: () -> Unit,
) {
    // The early return means the full layout below is only built when canBuy() is true; a later
    // recomposition with different billing state can switch between the two layouts.
    if (!billing.canBuy()) {
        // No tariff list to show: keep the minimal gate surface.
        NoOffersScreen(email, billing, onStartTrial, onRetry, onSignOut)
        return
    }

    // Box stacks its children, so the header is painted first and the column lies over it; the
    // header is only SkyHeaderHeight tall while the column fills the screen, which puts the title
    // row over the sky area.
    Box(Modifier.fillMaxSize().background(surface)) {
        SkyBackground(Modifier.fillMaxWidth().height(SkyHeaderHeight)) {}
        // systemBarsPadding comes before verticalScroll, so the insets shrink the scrolling
        // viewport; the padding after it pads the scrolled content itself.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.extraLarge, vertical = Spacing.small),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            // The minimum height of 48dp keeps the title row at least this tall even when its
            // texts are shorter.
            Row(
                Modifier.heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title only the width left after the pill and sign-out
                // button are measured; with one line and the default clip overflow, a long title
                // is cut off rather than wrapped.
                Text(
                    stringResource(R.string.paywall_title),
                    Modifier.weight(1f),
                    color = Color.White,
                    maxLines = 1,
                    style = TelsaLioType.headline,
                )
                StatusPill(
                    label = email,
                    dotColor = lime,
                    fill = skyChip,
                    textColor = Color.White,
                    uppercase = false,
                )
                GameTextButton(stringResource(R.string.sign_out), onSignOut, onDark = true)
            }

            TrialOffer(billing, onStartTrial)
            // This screen passes isSideBySide = true and forwards onCancelOrder as onCancel.
            TariffOfferList(
                billing = billing,
                onPurchase = onPurchase,
                onPayByCard = onPayByCard,
                onCancel = onCancelOrder,
                isSideBySide = true,
            )

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.medium, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The card note only appears when billing.card is non-null; Locale.ROOT makes the
                // uppercasing independent of the device locale, so letters such as i map the same
                // way everywhere.
                if (billing.card != null) {
                    Text(
                        stringResource(R.string.paywall_pay_note_card).uppercase(Locale.ROOT),
                        color = ink2,
                        style = TelsaLioType.label,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // spacedBy with CenterHorizontally keeps the note and retry button centred as a
                // group, with or without the note.
                GameSecondaryButton(
                    stringResource(R.string.no_subscription_retry), onRetry, size = ButtonSize.Small,
                )
            }
        }
    }
}

@Composable
private fun NoOffersScreen(
    email: String,
    billing: BillingUiState,
    onStartTrial: () -> Unit,
    onRetry: () -> Unit,
    onSignOut: () -> Unit,
) {
    GateInfoLayout({}) {
        Text(
            stringResource(R.string.no_subscription_title),
            color = ink,
            maxLines = 2,
            style = TelsaLioType.headline,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The email takes the remaining width and is ellipsized, so a long address cannot push
            // the sign-out button out of the row.
            Text(
                email,
                Modifier.weight(1f),
                color = ink2,
                style = TelsaLioType.bodyS,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            GameTextButton(stringResource(R.string.sign_out), onSignOut)
        }
        Text(
            stringResource(R.string.no_subscription_text),
            color = ink2,
            style = TelsaLioType.bodyM,
        )
        // The trial offer stays available even when no tariff can be bought.
        TrialOffer(billing, onStartTrial)
        // Here retry is an inline primary button with a refresh icon, unlike the small secondary
        // button in the full layout.
        GamePrimaryButton(
            stringResource(R.string.no_subscription_retry),
            onRetry,
            size = ButtonSize.Inline,
            iconRes = R.drawable.ic_refresh,
        )
    }
}

/**
 * Fixed height of the sky header, used only by the full offer layout.
 */
private val SkyHeaderHeight = 150.dp
