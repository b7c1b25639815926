/*
 * Shows a modal bottom sheet where the user picks a card checkout currency and confirms payment.
 * The chosen currency lives in remembered state that starts at defaultCardCurrency's answer, and
 * each composition resolves it again against the current list, so a stale choice falls back to
 * that default. CurrencyDropdown writes the choice back through a callback, and the pay button
 * hands the resolved currency to onPay. While isBusy is true, the dropdown and pay button are
 * disabled but the back button is not.
 */
package dev.telsalio.android.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dev.telsalio.account.CardCurrency
import dev.telsalio.account.defaultCardCurrency
import dev.telsalio.android.R
import dev.telsalio.android.ui.components.ButtonSize
import dev.telsalio.android.ui.components.GameDarkButton
import dev.telsalio.android.ui.components.GameTextButton
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.bg
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2

/**
 * Card-purchase sheet: choose the checkout currency and confirm payment.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CardPaymentSheet(
    currencies: List<CardCurrency>,
    isRussian: Boolean,
    isBusy: Boolean,
    onPay: (CardCurrency) -> Unit,
    onDismiss: () -> Unit,
) {
    // The initializer runs only on first composition, so later changes to currencies or isRussian
    // never reset this state.
    var selected by remember { mutableStateOf(defaultCardCurrency(currencies, isRussian)) }
    // Fall back to the default when the remembered choice is no longer offered.
    val currency = if (selected in currencies) selected else defaultCardCurrency(currencies, isRussian)

    // With skipPartiallyExpanded set to true, the sheet has no half-open resting state and opens
    // fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = bg) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = Spacing.extraLarge, vertical = Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.billing_card_step_title),
                style = TelsaLioType.headline,
                color = ink,
            )
            // The picker appears only when there are at least two currencies; with one or none,
            // the default decides alone. Picking an item sets selected, which recomposes the
            // sheet.
            if (currencies.size > 1) CurrencyDropdown(currencies, currency, { selected = it }, !isBusy)
            Text(
                text = stringResource(R.string.billing_card_note),
                style = TelsaLioType.caption,
                color = ink2,
            )
            // onPay receives the currency resolved for this composition, after the fallback, not
            // the raw selected value.
            GameDarkButton(
                text = stringResource(R.string.billing_card_step_pay),
                onClick = { onPay(currency) },
                modifier = Modifier.fillMaxWidth(),
                size = ButtonSize.Dialog,
                enabled = !isBusy,
            )
            // This button stays enabled while busy and calls the same onDismiss that a swipe or
            // scrim tap triggers.
            GameTextButton(
                text = stringResource(R.string.back),
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Renders the current code in a read-only field that anchors a menu listing every currency.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CurrencyDropdown(
    currencies: List<CardCurrency>,
    currency: CardCurrency,
    onSelect: (CardCurrency) -> Unit,
    enabled: Boolean,
) {
    var expanded by remember { mutableStateOf(false) }
    // The expand request is ANDed with enabled: when disabled, a tap requesting true leaves
    // expanded false, but closing always goes through.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it && enabled }) {
        // readOnly makes onValueChange a no-op, and the PrimaryNotEditable anchor lets taps on the
        // field toggle the menu.
        OutlinedTextField(
            value = currency.code,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            enabled = enabled,
            readOnly = true,
            label = { Text(text = stringResource(R.string.billing_card_currency)) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item reports itself and closes the menu, and re-picking the current code only
            // closes it.
            currencies.forEach { item ->
                DropdownMenuItem(
                    text = { Text(text = item.code) },
                    onClick = {
                        onSelect(item)
                        expanded = false
                    },
                )
            }
        }
    }
}
