/*
 * Turns a billing state into Android side effects and supplies small helpers for the account
 * screens. BillingEffects reacts to the state: a pay URL is handed to openWebPage and then
 * reported back to the controller, and a problem is mapped through textResource, shown as a
 * snackbar, then dismissed. Lifecycle events tell the controller when the screen is visible. The
 * remaining helpers build offer button titles, decide whether buying is possible and format dates
 * per locale.
 */
package dev.telsalio.android.ui.account

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import dev.telsalio.account.BillingController
import dev.telsalio.account.BillingOffer
import dev.telsalio.account.BillingProblem
import dev.telsalio.account.BillingUiState
import dev.telsalio.account.OfferAction
import dev.telsalio.account.PurchaseAccess

import dev.telsalio.android.R

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Carries out the side effects of a [BillingController]'s state: it opens the pay page in the
 * browser, shows problems as snackbars, and reports screen visibility to the controller.
 */
@Composable
fun BillingEffects(
    controller: BillingController,
    state: BillingUiState,
    snackbarHostState: SnackbarHostState,
) {
    val context = LocalContext.current
    // The screen counts as shown from resume until stop, so a pause alone does not report it as
    // hidden.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { controller.onScreenShown() }
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { controller.onScreenHidden() }

    val payUrl = state.payUrlToOpen
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the effect's coroutine.
    val noBrowser = stringResource(R.string.billing_error_no_app)
    // Keyed on the URL, so the page opens once per new value and the same URL reopens only after
    // it changes in between.
    LaunchedEffect(payUrl) {
        payUrl?.let { url ->
            val opened = openWebPage(context, url)
            // Reported whether or not a browser opened, and before the snackbar, because
            // showSnackbar suspends until the snackbar is dismissed or times out.
            controller.onPayPageOpened()
            if (!opened) snackbarHostState.showSnackbar(noBrowser)
        }
    }

    val problemText = state.problem?.textResource()?.let { stringResource(it) }
    LaunchedEffect(state.problem) {
        problemText?.let {
            snackbarHostState.showSnackbar(it)
            // Runs only after the snackbar ends. If the problem changes first, the effect is
            // cancelled and this call is skipped.
            controller.dismissProblem()
        }
    }
}

/** Opens `url` in a browser; false when no app can show it. */
fun openWebPage(context: Context, url: String): Boolean {
    // NEW_TASK lets the browser start from a context that is not an Activity.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

/**
 * An exhaustive when, so a new BillingProblem case fails to compile until it gets a string.
 */
private fun BillingProblem.textResource(): Int = when (this) {
    BillingProblem.NoConnection -> R.string.billing_error_no_connection
    BillingProblem.TooManyAttempts -> R.string.billing_error_too_many_attempts
    BillingProblem.Unavailable -> R.string.billing_error_unavailable
    BillingProblem.InvoiceExpired -> R.string.billing_error_invoice_expired
    BillingProblem.CardSubscriptionActive -> R.string.billing_error_card_subscription_active
    BillingProblem.CardBusy -> R.string.billing_error_card_busy
    BillingProblem.TopupLimitReached -> R.string.topup_limit_reached_note
    BillingProblem.TopupTooLate -> R.string.topup_too_late_note
    BillingProblem.TopupNoSubscription -> R.string.billing_error_topup_no_subscription
}

/** The button title for `action`, naming the offer's tariff when it has one. */
@Composable
internal fun BillingOffer.choiceTitle(action: OfferAction): String {
    // Without a tariff name, only Extend gets its own title. For example, Switch with no name
    // yields billing_choice_buy.
    val tariff = name
        ?: return stringResource(
            if (action == OfferAction.Extend) R.string.billing_choice_extend else R.string.billing_choice_buy,
        )
    val tariffRes = when (action) {
        OfferAction.Buy, OfferAction.ContinuePayment -> R.string.billing_choice_buy_tariff
        OfferAction.Extend -> R.string.billing_choice_extend_tariff
        OfferAction.Switch -> R.string.billing_choice_switch_tariff
    }
    return stringResource(tariffRes, tariff)
}

/** Whether any purchase option should be offered right now. */
internal fun BillingUiState.canBuy(): Boolean = access == PurchaseAccess.Available && offers.isNotEmpty()

/** Formats `millis` as a calendar date in `locale`, by default in the phone's time zone. */
internal fun formatSubscriptionDate(millis: Long, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): String {
    // Russian puts the day first. For 0 millis in English in UTC, this gives "January 1, 1970".
    val pattern = if (locale.language == "ru") "d MMMM yyyy" else "MMMM d, yyyy"
    return DateTimeFormatter.ofPattern(pattern, locale).format(Instant.ofEpochMilli(millis).atZone(zone))
}
