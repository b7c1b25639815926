package dev.telsalio.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.telsalio.account.BillingController
import dev.telsalio.account.BillingUiState
import dev.telsalio.account.DayUsage
import dev.telsalio.account.PurchaseAccess
import dev.telsalio.account.SubscribedTariff
import dev.telsalio.account.SubscribedTrial
import dev.telsalio.account.UpdateUiState
import dev.telsalio.android.R
import dev.telsalio.android.language.formattingLocale
import dev.telsalio.android.ui.account.BillingEffects
import dev.telsalio.android.ui.account.TariffOfferList
import dev.telsalio.android.ui.account.TopupSection
import dev.telsalio.android.ui.account.canBuy
import dev.telsalio.android.ui.account.formatSubscriptionDate
import dev.telsalio.android.ui.account.hasTopupSection
import dev.telsalio.android.ui.components.GameSecondaryButton
import dev.telsalio.android.ui.components.ListDivider
import dev.telsalio.android.ui.components.ListGroup
import dev.telsalio.android.ui.components.SectionHeader
import dev.telsalio.android.ui.components.SliderRow
import dev.telsalio.android.ui.components.SwitchRow
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.card
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.lime
import dev.telsalio.session.SettingsController
import dev.telsalio.session.SettingsUiState
import java.text.NumberFormat
import java.util.Locale

/**
 * Full-screen settings: a side navigation on the left, the current section's content on the right,
 * all inside the shared [SettingsPage] frame; when the active profile is among the known profiles,
 * the nav also holds `Recognition`, which opens the recognition tuning page ([onOpenRecognition]).
 *
 * - **General** — the **Account** card on the left (account data, subscription, the "Sign out"
 *   button) and the interface section on the right; below them the update section ([VersionSection])
 *   and, when purchases are available, the tariff catalog ([TariffsSection]);
 * - **Game** — the profile section and the characters list;
 * - **Voice** — volume, speed, smart tempo, narrator.
 *
 * Settings problems go to a snackbar via [ProblemSnackbar]; billing reactions go through [BillingEffects].
 */
@Composable
fun SettingsScreen(
    state: SettingsUiState,
    controller: SettingsController,
    billingController: BillingController,
    email: String?,
    tariff: SubscribedTariff?,
    trial: SubscribedTrial?,
    isRunGoing: Boolean,
    update: UpdateUiState,
    installedVersionName: String,
    onDownloadUpdate: () -> Unit,
    onUpdateDetailsShown: () -> Unit,
    onOpenRecognition: () -> Unit,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
) {
    // One host shared by settings problems and billing effects, so their snackbars queue and show
    // one at a time instead of overlapping.
    val snackbarHostState = remember { SnackbarHostState() }
    ProblemSnackbar(state, controller, snackbarHostState)

    // Purchase errors, like settings problems, go to the snackbar.
    val billingState by billingController.state.collectAsStateWithLifecycle()
    BillingEffects(billingController, billingState, snackbarHostState)

    // The index, not the enum, is saved across configuration changes; reordering SettingsTab
    // entries changes which tab a restored index opens.
    var tabIndex by rememberSaveable { mutableIntStateOf(0) }
    val tab = SettingsTab.entries[tabIndex]

    // A details request for the update switches to the General tab with the update section — even if
    // the settings are already open on another tab (e.g. "Voice").
    val detailsRequested = update.isDetailsRequested
    // Keyed on the flag, so it re-runs only when the request flips; a false value does nothing,
    // which leaves the user free to switch tabs afterwards. A request that arrives while already
    // on General keeps the tab and only expands the update section.
    LaunchedEffect(detailsRequested) {
        if (update.isDetailsRequested) tabIndex = SettingsTab.General.ordinal
    }

    // The "Recognition" nav item shows only when the active profile is among the known profiles.
    val hasActiveProfile = state.profiles.any { it.id == state.activeProfileId }

    SettingsPage(
        title = stringResource(R.string.settings_title),
        onBack = onBack,
        snackbarHostState = snackbarHostState,
        heading = stringResource(tab.labelRes),
        nav = {
            SettingsTab.entries.forEach { item ->
                NavItem(stringResource(item.labelRes), item.iconRes, item == tab, { tabIndex = item.ordinal })
            }
            if (hasActiveProfile) {
                // Always unselected: it opens a separate page instead of switching the content
                // pane.
                NavItem(
                    stringResource(R.string.settings_nav_recognition),
                    R.drawable.ic_center_focus_strong,
                    isSelected = false,
                    onClick = onOpenRecognition,
                )
            }
        },
        content = {
            when (tab) {
                SettingsTab.General -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Spacing.large),
                        verticalAlignment = Alignment.Top,
                    ) {
                        AccountCard(
                            email = email,
                            state = billingState,
                            tariff = tariff,
                            trial = trial,
                            usage = state.dayUsage,
                            onSignOut = onSignOut, // 'Sign out' stays here, in account
                            modifier = Modifier.weight(1.3f),
                        )
                        InterfaceSection(
                            isRunGoing = isRunGoing,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    VersionSection(
                        update = update,
                        installedVersionName = installedVersionName,
                        isDetailsRequested = update.isDetailsRequested, // Requested → open immediately
                        onDetailsShown = onUpdateDetailsShown, // Drop the request, so it stays a one-shot
                        onDownload = onDownloadUpdate,
                    )
                    TariffsSection(billingState, billingController)
                }
                SettingsTab.Game -> {
                    ProfileSection(state, controller, isRunGoing, onOpenRecognition)
                    CharactersSection(state, controller)
                }
                SettingsTab.Voice -> {
                    ListGroup {
                        VolumeControl(state.volumePercent, SetVolumeReference(controller)) // A continuous change → persists once, on release
                        ListDivider()
                        SpeedControl(state.speed, SetSpeedReference(controller))
                        ListDivider()
                        SwitchRow(
                            stringResource(R.string.settings_smart_tempo),
                            state.isSmartTempoOn,
                            SetSmartTempoReference(controller),
                        )
                        ListDivider()
                        SwitchRow(
                            stringResource(R.string.settings_narrator),
                            state.isNarratorOn,
                            SetNarratorReference(controller),
                        )
                    }
                }
            }
        },
    )
}

/**
 * Shows `state.problem` in a snackbar and then dismisses it.
 */
@Composable
fun ProblemSnackbar(
    state: SettingsUiState,
    controller: SettingsController,
    snackbarHostState: SnackbarHostState,
) {
    val problem = state.problem
    // `problem` itself is the reaction key: each distinct problem gets one snackbar.
    val message = problem?.let { problemText(it) }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // problem cleared. If a different problem replaces it mid-display, the effect restarts and the
    // earlier dismissProblem call never runs. An equal problem arriving before the clear does not
    // restart the effect and gets no second snackbar.
    LaunchedEffect(problem) {
        if (message != null) {
            snackbarHostState.showSnackbar(message)
            controller.dismissProblem()
        }
    }
}

@Composable
private fun SpeedControl(speed: Float, onSpeedChange: (Float) -> Unit) {
    // The handle follows the finger; the value is persisted once — on release.
    var value by remember(speed) { mutableFloatStateOf(speed) }
    SliderRow(
        label = stringResource(R.string.settings_speed),
        valueText = stringResource(R.string.settings_speed_value, value),
        value = value,
        onValueChange = { value = it },
        valueRange = SPEED_MIN..SPEED_MAX,
        onValueChangeFinished = { onSpeedChange(value) },
    )
}

@Composable
private fun VolumeControl(volumePercent: Int, onVolumeChange: (Int) -> Unit) {
    // toInt truncates, so 57.9 shows and persists as 57. The label and the stored value always
    // agree because both use toInt.
    var value by remember(volumePercent) { mutableFloatStateOf(volumePercent.toFloat()) }
    SliderRow(
        label = stringResource(R.string.settings_volume),
        valueText = stringResource(R.string.settings_volume_value, value.toInt()),
        value = value,
        onValueChange = { value = it },
        valueRange = 0f..VOLUME_MAX,
        onValueChangeFinished = { onVolumeChange(value.toInt()) },
    )
}

/**
 * The speed slider spans 0.8 to 1.5; the controller receives values only inside this range.
 */
private const val SPEED_MIN = 0.8f

private const val SPEED_MAX = 1.5f

private const val VOLUME_MAX = 100f

/**
 * The locale for number and date formatting, derived from the in-app interface language
 * (`R.string.app_language`).
 */
@Composable
private fun currentFormattingLocale(): Locale =
    formattingLocale(Locale.forLanguageTag(stringResource(R.string.app_language)))

/**
 * The 'Account' card on the General tab: the account e-mail, subscription data and the sign-out
 * button.
 *
 * Subscription data come from [BillingUiState]: unlimited access, or the date until which the
 * subscription is active (marked when it was just extended or topped up); the tariff's hours left or
 * its uncapped mark; a trial's remaining minutes. [usage] is the daily quota (requests and
 * characters) from [SettingsUiState.dayUsage].
 *
 * @param email The bound e-mail, shown as a subtitle when present.
 */
@Composable
private fun AccountCard(
    email: String?,
    state: BillingUiState,
    tariff: SubscribedTariff?,
    trial: SubscribedTrial?,
    usage: DayUsage?,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val activeUntil = state.activeUntilMillis
    // Unlimited access takes over the date line below, so the active-until date and the top-up
    // note are not shown then.
    val includeAvatar = state.access == PurchaseAccess.Unlimited
    val isUncapped = tariff?.uncapped == true
    // Zero or negative hours are hidden, and an uncapped tariff never shows an hours count.
    val hoursLeft = tariff?.hoursLeft?.takeIf { it > 0 && !isUncapped }
    Column(
        modifier = modifier
            .background(card, RoundedCornerShape(Radius.card))
            .padding(Spacing.inCard),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.settings_account_section).uppercase(),
                modifier = Modifier.weight(1f),
                style = TelsaLioType.label,
                color = ink2,
            )
            if (tariff != null) {
                Text(
                    text = stringResource(R.string.settings_tariff_pill, tariff.name),
                    modifier = Modifier
                        .background(lime, CircleShape)
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    style = TelsaLioType.button,
                    color = ink,
                    maxLines = 1,
                )
            }
        }
        if (email != null) {
            Text(
                text = email,
                style = TelsaLioType.bodyM,
                color = ink2,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        when {
            // Uncapped is checked first, so at most one of the uncapped mark and the hours left
            // appears.
            isUncapped -> Text(
                text = stringResource(R.string.tariff_uncapped),
                style = TelsaLioType.headlineS,
                color = ink,
                maxLines = 2,
            )
            hoursLeft != null -> Text(
                text = stringResource(R.string.settings_subscription_hours_left, hoursLeft),
                style = TelsaLioType.headlineS,
                color = ink,
                maxLines = 2,
            )
        }
        when {
            // The unlimited text wins over the date. The top-up note is nested under the date
            // branch, so it is skipped without an active-until date even when wasJustToppedUp is
            // set.
            includeAvatar -> Text(
                text = stringResource(R.string.settings_subscription_unlimited),
                style = TelsaLioType.bodyM,
                color = ink2,
            )
            activeUntil != null -> {
                // A note that a top-up pack was just credited, shown right in the card.
                if (state.wasJustToppedUp) {
                    // Falls back to the generic top-up text when the pack or its hours are
                    // unknown.
                    val toppedUpHours = state.topups?.pack?.hours
                    Text(
                        text = if (toppedUpHours != null) stringResource(R.string.topup_done_hours, toppedUpHours)
                        else stringResource(R.string.topup_done),
                        style = TelsaLioType.bodyM,
                        color = ink,
                    )
                }
                // A just-extended subscription gets the "extended" wording with the same date
                // argument.
                val subscriptionKey =
                    if (state.wasJustExtended) R.string.settings_subscription_extended
                    else R.string.settings_subscription_until
                Text(
                    text = stringResource(
                        subscriptionKey,
                        formatSubscriptionDate(activeUntil, currentFormattingLocale()).replace(' ', '\u00A0'),
                    ),
                    style = TelsaLioType.bodyM,
                    color = ink2,
                )
            }
        }
        if (trial != null) {
            Text(
                text = stringResource(R.string.settings_trial_left, trial.remainingMinutes),
                style = TelsaLioType.bodyM,
                color = ink2,
            )
        }
        if (usage != null) {
            // Thousands separators by the current formatting locale.
            val nf = NumberFormat.getIntegerInstance(currentFormattingLocale())
            Text(
                text = stringResource(
                    R.string.settings_day_usage,
                    nf.format(usage.requestsLeft),
                    nf.format(usage.requestsLimit),
                    nf.format(usage.charactersLeft),
                    nf.format(usage.charactersLimit),
                ),
                style = TelsaLioType.caption,
                color = ink2,
            )
        }
        GameSecondaryButton(
            text = stringResource(R.string.sign_out),
            onClick = onSignOut,
            modifier = Modifier.padding(top = Spacing.small),
            iconRes = R.drawable.ic_logout,
        )
    }
}

/**
 * The subscription catalog: the tariff cards from the shared [BillingUiState]/[BillingController].
 * Hidden entirely when purchases aren't available ([canBuy] is false); the top-up packs follow
 * when [hasTopupSection] allows them.
 */
@Composable
private fun TariffsSection(
    state: BillingUiState,
    controller: BillingController,
) {
    // Returns before the header, so no empty subscription header is left when purchases are
    // unavailable.
    if (!state.canBuy()) return
    SectionHeader(stringResource(R.string.settings_subscription_section))
    TariffOfferList(state, controller::purchase, controller::purchaseByCard, controller::cancelOrder)
    // The one-off top-up packs below the tariffs — own rows and own purchase actions.
    if (state.hasTopupSection()) {
        SectionHeader(stringResource(R.string.topup_title))
        TopupSection(state, controller::purchaseTopup, controller::purchaseTopupByCard, controller::cancelTopupOrder)
    }
}
