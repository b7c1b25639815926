/*
 * Renders the paywall's tariff cards and the one-time hours top-up card in Compose. It turns a
 * BillingUiState into labels, prices and payment buttons, and reports taps through callbacks the
 * caller passes in. TariffOfferList works out one OfferAction per offer, OfferCardAt and
 * TariffCard lay out each card, and PaymentChoice chooses between an open order, an open card
 * order and fresh card or crypto buttons. TopupSection and TopupPayment do the same for the hours
 * pack. The only local state is a remembered showCurrency flag in each payment block, which opens
 * CardPaymentSheet and is cleared on pay or dismiss.
 */
package dev.telsalio.android.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import dev.telsalio.account.BillingUiState
import dev.telsalio.account.BillingOffer
import dev.telsalio.account.CardCurrency
import dev.telsalio.account.OfferAction
import dev.telsalio.account.PurchaseAccess
import dev.telsalio.account.TopupAvailability
import dev.telsalio.account.TopupOffer
import dev.telsalio.account.cardCurrenciesFor
import dev.telsalio.account.defaultCardCurrency
import dev.telsalio.account.hasActiveSubscription
import dev.telsalio.account.isOfferEnabled
import dev.telsalio.account.isTopupEnabled
import dev.telsalio.account.offerAction
import dev.telsalio.android.R
import dev.telsalio.android.language.formattingLocale
import dev.telsalio.android.ui.components.ButtonSize
import dev.telsalio.android.ui.components.CircleKind
import dev.telsalio.android.ui.components.GameDarkButton
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.components.GameTextButton
import dev.telsalio.android.ui.components.IconCircle
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.bg
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.ink3
import dev.telsalio.android.ui.theme.line
import java.util.Locale

/**
 * Compared with the app_language string resource. When they match, cardCurrenciesFor,
 * defaultCardCurrency and CardPaymentSheet are given true for their Russian flag.
 */
private const val RUSSIAN_LANGUAGE = "ru"

/** The list of tariff offers. */
@Composable
fun TariffOfferList(
    billing: BillingUiState,
    onPurchase: (tariffId: Int?) -> Unit,
    onPayByCard: (tariffId: Int, currency: CardCurrency) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    isSideBySide: Boolean = false,
) {
    // Read once so the subscription check and every offerAction call judge against the same
    // instant. The clock is not observed, so results that depend on time only change when
    // something else triggers recomposition.
    val now = System.currentTimeMillis()
    val hasSubscription = hasActiveSubscription(billing.activeUntilMillis, now)
    // The result is index-aligned with billing.offers, because map keeps order and size.
    // OfferCardAt reads actions[index], and the notes at the bottom test membership across all
    // offers.
    val actions = billing.offers.map { offer -> offerAction(offer, hasSubscription, billing.openOrder, now) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // IntrinsicSize.Max makes the Row as tall as its tallest card. With fillMaxHeight on each
        // card, every card gets that height, and weight(1f) splits the width equally.
        // pushButtonDown then lets each card push its buttons to the bottom, so the buttons line
        // up across cards.
        if (isSideBySide) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(Spacing.large),
                verticalAlignment = Alignment.Top,
            ) {
                // Odd indices come out inverted, so two offers render as one light card and one
                // dark card.
                for (i in billing.offers.indices) {
                    OfferCardAt(
                        billing = billing,
                        actions = actions,
                        index = i,
                        callbacks = CardActions(onPurchase, onPayByCard, onCancel),
                        pushButtonDown = true,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        } else {
            // In the list layout each card takes the full width and keeps a fixed gap above its
            // buttons, because a weighted spacer has no spare height to absorb here.
            for (i in billing.offers.indices) {
                OfferCardAt(
                    billing = billing,
                    actions = actions,
                    index = i,
                    callbacks = CardActions(onPurchase, onPayByCard, onCancel),
                    pushButtonDown = false,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // Some offer has a capped number of monthly hours.
        val hasHourLimit = billing.offers.any { it.monthlyHours != null && !it.uncapped }
        // Shown once under the whole list, not on each card. An offer marked uncapped does not
        // count even if it carries monthlyHours, which matches TariffCard showing the uncapped
        // text in that case.
        if (hasHourLimit) {
            Text(
                text = stringResource(R.string.paywall_hours_note),
                color = ink2,
                style = TelsaLioType.caption,
            )
        }
        // Appears if at least one offer's action is Switch, however many there are.
        if (OfferAction.Switch in actions) {
            Text(
                text = stringResource(R.string.paywall_switch_note),
                color = ink2,
                style = TelsaLioType.caption,
            )
        }
        // The two checks run over different offers. For example, an uncapped offer whose action is
        // Extend plus a capped offer whose action is something else still shows this note.
        if (OfferAction.Extend in actions && hasHourLimit) {
            Text(
                text = stringResource(R.string.topup_renew_note),
                color = ink2,
                style = TelsaLioType.caption,
            )
        }
    }
}

/** Tariff card for the i-th offer; every second card is drawn inverted. */
@Composable
private fun OfferCardAt(
    billing: BillingUiState,
    actions: List<OfferAction>,
    index: Int,
    callbacks: CardActions,
    pushButtonDown: Boolean,
    modifier: Modifier,
) {
    // Safe only because the caller iterates billing.offers.indices and actions has the same size
    // as offers.
    val offer = billing.offers[index]
    val isInverse = index % 2 == 1
    // The hourglass appears on this card only while billing waits for payment and the open order's
    // tariff id equals this offer's. isEnabled comes from isOfferEnabled, separately from the
    // action.
    TariffCard(
        offer = offer,
        billing = billing,
        isInverse = isInverse,
        isWaiting = billing.isWaitingForPayment && billing.openOrder?.tariffId == offer.tariffId,
        action = actions[index],
        isEnabled = isOfferEnabled(offer, billing),
        callbacks = callbacks,
        pushButtonDown = pushButtonDown,
        modifier = modifier,
    )
}

/** Card with the price, hours and payment buttons of one tariff. */
@Composable
private fun TariffCard(
    offer: BillingOffer,
    billing: BillingUiState,
    isInverse: Boolean,
    isWaiting: Boolean,
    action: OfferAction,
    isEnabled: Boolean,
    callbacks: CardActions,
    pushButtonDown: Boolean,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(Radius.card)
    // An inverted card swaps the palette: the text takes the bg colour over an ink fill, and muted
    // text uses ink3 instead of ink2.
    val fg = if (isInverse) bg else ink
    val muted = if (isInverse) ink3 else ink2
    Column(
        modifier = modifier
            .background(if (isInverse) ink else bg, shape)
            .then(if (isInverse) Modifier else Modifier.border(1.dp, line, shape))
            .padding(Spacing.inCard),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // The tariff name, when present, is formatted into the tariff label; otherwise the generic
        // plan label is used. Locale.ROOT makes the uppercasing independent of the device locale.
        Text(
            text = (
                offer.name?.let { stringResource(R.string.paywall_tariff_label, it) }
                    ?: stringResource(R.string.paywall_plan_label)
                ).uppercase(Locale.ROOT),
            color = muted,
            maxLines = 1,
            style = TelsaLioType.label,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            verticalAlignment = Alignment.Bottom,
        ) {
            // priceUsd is a string and only an exact trailing ".00" is dropped. For example,
            // "9.00" shows as "$9", while "9.50" stays "$9.50".
            Text(
                text = "$" + offer.priceUsd.removeSuffix(".00"),
                color = fg,
                maxLines = 1,
                style = TelsaLioType.price,
            )
            // periodDays is passed twice: the first selects the plural form and the second fills
            // the number placeholder.
            Text(
                text = "/ " + pluralStringResource(
                    R.plurals.paywall_period_days,
                    offer.periodDays,
                    offer.periodDays,
                ),
                modifier = Modifier.padding(bottom = Spacing.small),
                color = muted,
                style = TelsaLioType.body,
            )
        }
        val monthlyHours = offer.monthlyHours
        // uncapped is checked first, so it wins over any monthlyHours value. If neither applies,
        // the card shows no hours line at all.
        when {
            offer.uncapped -> {
                Text(
                    text = stringResource(R.string.tariff_uncapped),
                    color = fg,
                    style = TelsaLioType.bodyM,
                )
                // The fair-use link appears only under uncapped offers.
                FairUseLink(muted)
            }
            monthlyHours != null -> {
                Text(
                    text = pluralStringResource(
                        R.plurals.paywall_monthly_hours,
                        monthlyHours,
                        monthlyHours,
                    ),
                    color = fg,
                    style = TelsaLioType.bodyM,
                )
            }
        }
        if (isWaiting) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconCircle(
                    R.drawable.ic_hourglass_top,
                    32.dp,
                    CircleKind.Info,
                    iconSize = 18.dp,
                )
                Text(
                    text = stringResource(R.string.billing_waiting),
                    color = fg,
                    style = TelsaLioType.button,
                )
            }
        }
        // In the side-by-side layout the card has a bounded height, so the weighted spacer takes
        // the leftover space and pins PaymentChoice to the bottom. In the list layout a fixed
        // small gap is used.
        if (pushButtonDown) {
            Spacer(Modifier.weight(1f))
        } else {
            Spacer(Modifier.height(Spacing.small))
        }
        // isStacked follows pushButtonDown. The narrower side-by-side cards stack their two
        // buttons vertically, while full-width cards place them in one row.
        PaymentChoice(
            offer = offer,
            billing = billing,
            isInverse = isInverse,
            action = action,
            isEnabled = isEnabled,
            callbacks = callbacks,
            isStacked = pushButtonDown,
        )
    }
}

/** Underlined link to the fair-use rules. */
@Composable
private fun FairUseLink(color: Color) {
    // Context and URL are the keys of the remember below, so the click lambda is rebuilt only when
    // one of them changes.
    val context = LocalContext.current
    val fairUseUrl = stringResource(R.string.fair_use_url)
    // defaultMinSize keeps the small caption at least a touch target tall, so it stays easy to
    // tap.
    Text(
        text = stringResource(R.string.paywall_fair_use),
        modifier = Modifier
            .defaultMinSize(minHeight = Size.touchTarget)
            .clickable(role = Role.Button, onClick = remember(context, fairUseUrl) {
                { openWebPage(context, fairUseUrl) }
            }),
        color = color,
        style = TelsaLioType.caption.copy(textDecoration = TextDecoration.Underline),
    )
}

/** Primary button on an inverted card, dark button otherwise. */
@Composable
private fun PayButton(
    text: String,
    onClick: () -> Unit,
    isInverse: Boolean,
    isEnabled: Boolean,
    size: ButtonSize,
    modifier: Modifier = Modifier,
) {
    // On the dark inverted card the primary button is used; the light card gets the dark button.
    if (isInverse) {
        GamePrimaryButton(
            text = text,
            onClick = onClick,
            modifier = modifier,
            size = size,
            enabled = isEnabled,
        )
    } else {
        GameDarkButton(
            text = text,
            onClick = onClick,
            modifier = modifier,
            size = size,
            enabled = isEnabled,
        )
    }
}

/** How to pay: by card or crypto. */
@Composable
private fun PaymentChoice(
    offer: BillingOffer,
    billing: BillingUiState,
    isInverse: Boolean,
    action: OfferAction,
    isEnabled: Boolean,
    callbacks: CardActions,
    isStacked: Boolean,
) {
    // A card is offered for this tariff only when the offer has a tariff id and the card info
    // lists that id. Otherwise card is null, and every card-payment path below is hidden.
    val tariffId = offer.tariffId
    val card = billing.card?.takeIf { tariffId != null && tariffId in it.tariffIds }
    val fg = if (isInverse) bg else ink
    val muted = if (isInverse) ink3 else ink2
    // Kept across recompositions for this PaymentChoice. The card button sets it to true; paying
    // or dismissing the sheet sets it back to false.
    var showCurrency by remember { mutableStateOf(false) }

    // This branch returns early, skipping the card-order and fresh-choice layouts. Continue goes
    // through onPurchase, the same callback as the crypto button, and follows isEnabled. Cancel is
    // enabled whenever billing is not busy.
    if (action == OfferAction.ContinuePayment) {
        PayButton(
            text = stringResource(R.string.billing_continue_payment),
            onClick = remember(callbacks, tariffId) { { callbacks.onPurchase(tariffId) } },
            isInverse = isInverse,
            isEnabled = isEnabled,
            size = ButtonSize.Inline,
            modifier = Modifier.fillMaxWidth(),
        )
        GameTextButton(
            text = stringResource(R.string.billing_cancel_order),
            onClick = callbacks.onCancel,
            modifier = Modifier.fillMaxWidth(),
            enabled = !billing.isBusy,
            onDark = isInverse,
        )
        return
    }

    // The language comes from the app's string resource rather than the device locale. The same
    // flag picks both the currency list and the default currency.
    val russian = stringResource(R.string.app_language) == RUSSIAN_LANGUAGE
    // With no matching card this is an empty list.
    val options = card?.let { cardCurrenciesFor(it, russian) }.orEmpty()
    val cardOrder = billing.cardOrder
    // An unexpired card order for this tariff is still open.
    val hasOrder = card != null && tariffId != null && cardOrder != null &&
        cardOrder.tariffId == tariffId &&
        cardOrder.expiresAtMillis > System.currentTimeMillis()
    // This is the first branch when an unexpired card order exists for this tariff. Expiry is
    // checked against the wall clock at composition time.
    when {
        card != null && tariffId != null && hasOrder -> {
            // This waiting row depends only on isWaitingForPayment, while the card-level hourglass
            // also requires the open order's tariff id to match.
            if (billing.isWaitingForPayment) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconCircle(
                        R.drawable.ic_hourglass_top,
                        32.dp,
                        CircleKind.Info,
                        iconSize = 18.dp,
                    )
                    Text(
                        text = stringResource(R.string.billing_waiting),
                        color = fg,
                        style = TelsaLioType.button,
                    )
                }
            }
            // Continuing a card order does not reopen the currency sheet. It calls onPayByCard
            // directly with defaultCardCurrency of the options. The button is enabled by !isBusy
            // alone, not by isEnabled.
            PayButton(
                text = stringResource(R.string.billing_continue_payment),
                onClick = remember(callbacks, tariffId, options, russian) {
                    { callbacks.onPayByCard(tariffId, defaultCardCurrency(options, russian)) }
                },
                isInverse = isInverse,
                isEnabled = !billing.isBusy,
                size = ButtonSize.Inline,
                modifier = Modifier.fillMaxWidth(),
            )
            GameTextButton(
                text = stringResource(R.string.billing_cancel_order),
                onClick = callbacks.onCancel,
                modifier = Modifier.fillMaxWidth(),
                enabled = !billing.isBusy,
                onDark = isInverse,
            )
            Text(
                text = stringResource(R.string.billing_card_note),
                color = muted,
                style = TelsaLioType.caption,
            )
        }
        else -> {
            // Reached when there is no open card order for this tariff: a title, then fresh
            // payment buttons.
            Text(
                text = offer.choiceTitle(action),
                color = fg,
                style = TelsaLioType.bodyM,
            )
            // The card button exists only when the card matches the tariff and hasAutoRenew is
            // false. When it is null, invoke? draws nothing, and the crypto button is the only
            // child.
            val payByCard: (@Composable (Modifier) -> Unit)? =
                if (card != null && tariffId != null && !card.hasAutoRenew) {
                    { modifier ->
                        PayButton(
                            text = stringResource(R.string.billing_pay_card),
                            onClick = remember { { showCurrency = true } },
                            isInverse = isInverse,
                            isEnabled = isEnabled,
                            size = ButtonSize.Dialog,
                            modifier = modifier,
                        )
                    }
                } else {
                    null
                }
            // The crypto button is always built in this branch. It calls onPurchase with tariffId,
            // which may be null.
            val payByCrypto: @Composable (Modifier) -> Unit = { modifier ->
                PayButton(
                    text = stringResource(R.string.billing_pay_crypto),
                    onClick = remember(callbacks, tariffId) { { callbacks.onPurchase(tariffId) } },
                    isInverse = isInverse,
                    isEnabled = isEnabled,
                    size = ButtonSize.Dialog,
                    modifier = modifier,
                )
            }
            when {
                // Stacked buttons each fill the width. In the row, a single crypto button with
                // weight(1f) takes the whole width.
                isStacked -> Column(
                    verticalArrangement = Arrangement.spacedBy(Spacing.small),
                    horizontalAlignment = Alignment.Start,
                ) {
                    payByCard?.invoke(Modifier.fillMaxWidth())
                    payByCrypto(Modifier.fillMaxWidth())
                }
                else -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                    verticalAlignment = Alignment.Top,
                ) {
                    payByCard?.invoke(Modifier.weight(1f))
                    payByCrypto(Modifier.weight(1f))
                }
            }
            // With no matching card nothing follows the buttons, and the composable returns here.
            val info = card ?: return
            when {
                // With auto-renew on there is no card button, so showCurrency is never set and
                // this text takes the sheet's place.
                info.hasAutoRenew -> {
                    Text(
                        text = stringResource(R.string.billing_card_auto_renew),
                        color = fg,
                        style = TelsaLioType.bodyM,
                    )
                }
                // onPay clears showCurrency before calling onPayByCard, so the sheet closes on the
                // same tap. The tariffId check gives the lambda a non-null Int.
                showCurrency && tariffId != null -> {
                    CardPaymentSheet(
                        currencies = options,
                        isRussian = russian,
                        isBusy = billing.isBusy,
                        onPay = remember(callbacks, tariffId) {
                            { currency ->
                                showCurrency = false
                                callbacks.onPayByCard(tariffId, currency)
                            }
                        },
                        onDismiss = remember { { showCurrency = false } },
                    )
                }
            }
        }
    }
}

/** Top-ups are offered only while a subscription is active and purchases are available. */
fun BillingUiState.hasTopupSection(): Boolean =
    topups != null &&
        access == PurchaseAccess.Available &&
        hasActiveSubscription(activeUntilMillis, System.currentTimeMillis())

/** Card with the one-time hours pack. */
@Composable
fun TopupSection(
    billing: BillingUiState,
    onPurchase: () -> Unit,
    onPayByCard: (currency: CardCurrency) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returns without drawing anything when there are no top-ups. The access and subscription
    // checks live in hasTopupSection, not here.
    val topups = billing.topups ?: return
    val shape = RoundedCornerShape(Radius.card)
    val pack = topups.pack
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(bg, shape)
            .border(1.dp, line, shape)
            .padding(Spacing.inCard),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // Root-locale uppercasing, as on the tariff label.
        Text(
            text = stringResource(R.string.topup_pack_label).uppercase(Locale.ROOT),
            color = ink2,
            maxLines = 1,
            style = TelsaLioType.label,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The same trimming as tariff prices: only an exact ".00" suffix is dropped.
            Text(
                text = "$" + pack.priceUsd.removeSuffix(".00"),
                color = ink,
                maxLines = 1,
                style = TelsaLioType.price,
            )
            Text(
                text = "/ " + stringResource(R.string.topup_one_time),
                modifier = Modifier.padding(bottom = Spacing.small),
                color = ink2,
                style = TelsaLioType.body,
            )
        }
        // pack.hours chooses the plural form and also fills the number placeholder.
        Text(
            text = pluralStringResource(R.plurals.topup_pack_hours, pack.hours, pack.hours),
            color = ink,
            style = TelsaLioType.bodyM,
        )
        // The validity line appears only when a reset time is known. The date is formatted with
        // the locale that formattingLocale derives from the app's language tag.
        val resetsAtMillis = topups.resetsAtMillis
        if (resetsAtMillis != null) {
            val locale = formattingLocale(Locale.forLanguageTag(stringResource(R.string.app_language)))
            Text(
                // Non-breaking spaces keep the date on one line.
                text = stringResource(
                    R.string.topup_valid_until,
                    formatSubscriptionDate(resetsAtMillis, locale).replace(' ', '\u00a0'),
                ),
                color = ink2,
                style = TelsaLioType.caption,
            )
        }
        Spacer(Modifier.height(Spacing.small))
        TopupPayment(
            billing = billing,
            topups = topups,
            onPurchase = onPurchase,
            onPayByCard = onPayByCard,
            onCancel = onCancel,
        )
    }
}

/** Payment buttons of the top-up card, or the open top-up order. */
@Composable
private fun TopupPayment(
    billing: BillingUiState,
    topups: TopupOffer,
    onPurchase: () -> Unit,
    onPayByCard: (CardCurrency) -> Unit,
    onCancel: () -> Unit,
) {
    // An unexpired top-up order takes priority over the availability states below.
    val topupOrder = billing.topupOrder
    val russian = stringResource(R.string.app_language) == RUSSIAN_LANGUAGE
    // Here the card is offered when the pack's isCardOn flag is set. Unlike tariffs, it is not
    // checked against a list of ids.
    val card = billing.card?.takeIf { topups.pack.isCardOn }
    val options = card?.let { cardCurrenciesFor(it, russian) }.orEmpty()
    var showCurrency by remember { mutableStateOf(false) }

    // Expiry is compared with the current time at composition. An expired order falls through to
    // the availability branch.
    if (topupOrder != null && topupOrder.expiresAtMillis > System.currentTimeMillis()) {
        if (billing.isWaitingForTopup) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconCircle(
                    R.drawable.ic_hourglass_top,
                    32.dp,
                    CircleKind.Info,
                    iconSize = 18.dp,
                )
                Text(
                    text = stringResource(R.string.billing_waiting),
                    color = ink,
                    style = TelsaLioType.button,
                )
            }
        }
        // Continue uses onPurchase for every open top-up order, while tariff card orders continue
        // through onPayByCard. It is enabled whenever billing is not busy.
        PayButton(
            text = stringResource(R.string.billing_continue_payment),
            onClick = onPurchase,
            isInverse = false,
            isEnabled = !billing.isBusy,
            size = ButtonSize.Inline,
            modifier = Modifier.fillMaxWidth(),
        )
        // onDark is not set here, unlike on tariff cards; the top-up card is never inverted.
        GameTextButton(
            text = stringResource(R.string.billing_cancel_order),
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
            enabled = !billing.isBusy,
        )
        Text(
            text = stringResource(R.string.billing_card_note),
            color = ink2,
            style = TelsaLioType.caption,
        )
        return
    }

    // LimitReached and TooLate show only a note and no buttons. Only Available offers payment.
    when (topups.availability) {
        TopupAvailability.LimitReached -> {
            Text(
                text = stringResource(R.string.topup_limit_reached_note),
                color = ink,
                style = TelsaLioType.bodyM,
            )
        }
        TopupAvailability.TooLate -> {
            Text(
                text = stringResource(R.string.topup_too_late_note),
                color = ink,
                style = TelsaLioType.bodyM,
            )
        }
        TopupAvailability.Available -> {
            // One isTopupEnabled result enables or disables both buttons together.
            val enabled = isTopupEnabled(billing)
            Text(
                text = stringResource(R.string.topup_choice),
                color = ink,
                style = TelsaLioType.bodyM,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                verticalAlignment = Alignment.Top,
            ) {
                // Each method has its own flag, and card payment also needs the card info. If both
                // are off, the row stays empty and only the choice text and note remain.
                if (card != null) {
                    // The card button opens the currency sheet instead of paying at once; options
                    // comes from the card filtered for the app language.
                    PayButton(
                        text = stringResource(R.string.billing_pay_card),
                        onClick = remember { { showCurrency = true } },
                        isInverse = false,
                        isEnabled = enabled,
                        size = ButtonSize.Dialog,
                        modifier = Modifier.weight(1f),
                    )
                }
                // The crypto button is shown only when the pack's crypto flag is on, regardless of
                // card info.
                if (topups.pack.isCryptoOn) {
                    PayButton(
                        text = stringResource(R.string.billing_pay_crypto),
                        onClick = onPurchase,
                        isInverse = false,
                        isEnabled = enabled,
                        size = ButtonSize.Dialog,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            Text(
                text = stringResource(R.string.topup_note),
                color = ink2,
                style = TelsaLioType.caption,
            )
            // The sheet closes before onPayByCard runs. The pay lambda is rebuilt only when
            // onPayByCard changes.
            if (showCurrency) {
                CardPaymentSheet(
                    currencies = options,
                    isRussian = russian,
                    isBusy = billing.isBusy,
                    onPay = remember(onPayByCard) {
                        { currency ->
                            showCurrency = false
                            onPayByCard(currency)
                        }
                    },
                    onDismiss = remember { { showCurrency = false } },
                )
            }
        }
    }
}
