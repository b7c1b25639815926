/*
 * Shows the offline gate screen. It passes a tinted wifi-off icon as the first slot of
 * GateInfoLayout, and a title, a hint and an inline retry button as its trailing content. The
 * screen keeps no state of its own, and retrying is left entirely to the caller.
 */
package dev.telsalio.android.ui.account

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import dev.telsalio.android.R
import dev.telsalio.android.ui.components.ButtonSize
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.ink as Ink
import dev.telsalio.android.ui.theme.ink2 as Ink2

/** Shown while offline; [onRetry] tries again. */
@Composable
internal fun OfflineScreen(onRetry: () -> Unit) {
  GateInfoLayout({
    // The icon is decorative, so its content description is null.
    Icon(painterResource(R.drawable.ic_wifi_off), contentDescription = null, tint = Ink2)
  }) {
    // The title can wrap to at most two lines.
    Text(stringResource(R.string.offline_title), color = Ink, style = TelsaLioType.headline, maxLines = 2)
    Text(
      stringResource(R.string.offline_hint),
      color = Ink2,
      style = TelsaLioType.bodyM,
    )
    // The button calls onRetry directly, with no debounce or busy flag.
    GamePrimaryButton(
      stringResource(R.string.retry),
      onRetry,
      iconRes = R.drawable.ic_refresh,
      size = ButtonSize.Inline,
    )
  }
}
