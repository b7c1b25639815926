/*
 * Renders the trial section from a BillingUiState. A `when` first chooses one main element: the
 * start button with an optional spinner, a line explaining why no trial is offered, or nothing.
 * Any trial problem is then appended below in the danger colour. The problem takes priority,
 * suppressing the unavailable line and, when it is AlreadyUsed, the button too.
 */
package dev.telsalio.android.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.telsalio.account.BillingUiState
import dev.telsalio.account.TrialProblem
import dev.telsalio.account.TrialState
import dev.telsalio.account.TrialUnavailableReason
import dev.telsalio.android.R
import dev.telsalio.android.ui.components.ButtonSize
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.theme.danger as Danger
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.ink as Ink
import dev.telsalio.android.ui.theme.ink2 as Ink2
import dev.telsalio.android.ui.theme.Spacing

/**
 * The trial block: the start button while a trial is offered, otherwise the reason it isn't,
 * and any trial problem below in the danger colour.
 */
@Composable
internal fun TrialOffer(
  billing: BillingUiState,
  onStartTrial: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val trial = billing.trial
  val problem = billing.trialProblem
  // The text for a trial that can't be offered; null where none applies.
  val unavailable =
    when (trial.state) {
      TrialState.Used -> R.string.trial_used
      // A null reason falls through to the generic text.
      TrialState.Unavailable -> unavailableText(trial.unavailableReason)
      TrialState.Offer,
      TrialState.Active,
      TrialState.Hidden,
      -> null
    }
  Column(
    modifier = modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(Spacing.small),
  ) {
    when {
      // Checked first. An AlreadyUsed problem hides the button even in the Offer state, so only
      // the problem text shows. For example, Offer plus AlreadyUsed renders just trial_used.
      trial.state == TrialState.Offer && problem != TrialProblem.AlreadyUsed -> {
        GamePrimaryButton(
          text = pluralStringResource(R.plurals.trial_button, trial.offerMinutes, trial.offerMinutes),
          onClick = onStartTrial,
          size = ButtonSize.Inline,
          enabled = !billing.isTrialStarting && !billing.isBusy,
          modifier = Modifier.fillMaxWidth(),
        )
        // Spinner while the trial is starting.
        if (billing.isTrialStarting) {
          CircularProgressIndicator(
            modifier = Modifier.padding(top = Spacing.extraSmall).size(ProgressSize),
            color = Ink,
            strokeWidth = ProgressStroke,
          )
        }
      }
      // The reason line is shown only when there is no problem. For example, Used plus
      // UnavailableToday shows only the problem text rather than two lines.
      unavailable != null && problem == null -> {
        Text(stringResource(unavailable), color = Ink2, style = TelsaLioType.bodyS)
      }
    }
    // Shown whatever the trial state, always below the main element.
    problem?.let { failure ->
      Text(stringResource(failure.textResource()), color = Danger, style = TelsaLioType.bodyS)
    }
  }
}

/**
 * Every reason other than DailyBudget, including null, maps to the generic text.
 */
private fun unavailableText(reason: TrialUnavailableReason?): Int =
  if (reason == TrialUnavailableReason.DailyBudget) {
    R.string.trial_unavailable_today
  } else {
    R.string.trial_unavailable
  }

/**
 * The `when` has no else branch, so a new TrialProblem case needs a mapping here.
 */
private fun TrialProblem.textResource(): Int =
  when (this) {
    TrialProblem.Unavailable -> R.string.trial_unavailable
    TrialProblem.UnavailableToday -> R.string.trial_unavailable_today
    TrialProblem.AlreadyUsed -> R.string.trial_used
    TrialProblem.NoConnection -> R.string.trial_error_no_connection
    TrialProblem.Failed -> R.string.trial_error_failed
  }

/**
 * Size of the spinner shown while the trial is starting.
 */
private val ProgressSize = 20.dp

private val ProgressStroke = 2.dp
