/*
 * Turns the running session's status, notice, reading hint and log decision values into localized
 * screen text and a status dot colour. Most functions are exhaustive `when` expressions from one
 * value to one string resource id. The composable helpers resolve those ids with `stringResource`,
 * and two cases need a format argument: the uncapped daily-limit notice and the wrong-script skip
 * reason. Adding a value to any of these enums breaks compilation here until it is mapped.
 */
package dev.telsalio.android.ui.running

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import dev.telsalio.account.nextUtcDayMillis
import dev.telsalio.android.R
import dev.telsalio.android.language.formattingLocale
import dev.telsalio.android.ui.theme.danger
import dev.telsalio.android.ui.theme.limeDot
import dev.telsalio.core.LogDecision
import dev.telsalio.core.ReadingHint
import dev.telsalio.core.VoiceLanguage
import dev.telsalio.session.DubNotice
import dev.telsalio.session.DubStatus

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

@StringRes
fun DubStatus.textResource(): Int = when (this) {
    DubStatus.Stopped -> R.string.run_status_stopped
    DubStatus.Listening -> R.string.run_status_listening
    DubStatus.NoCameraAccess -> R.string.run_status_no_camera
    DubStatus.SignedOut -> R.string.run_status_signed_out
    DubStatus.NoSubscription -> R.string.run_status_no_subscription
    DubStatus.NoConnection -> R.string.run_status_no_connection
    DubStatus.PhoneMoved -> R.string.run_status_phone_moved
    DubStatus.PhoneHot -> R.string.run_status_phone_hot
    DubStatus.Overheated -> R.string.run_status_overheated
}

@StringRes
fun DubNotice.textResource(): Int = when (this) {
    DubNotice.ServerUnreachable -> R.string.notice_server_unreachable
    DubNotice.DailyLimitReached -> R.string.notice_daily_limit
    DubNotice.MonthlyLimitReached -> R.string.notice_monthly_limit
    DubNotice.ServiceUnavailable -> R.string.notice_service_unavailable
    DubNotice.ReadingFailed -> R.string.notice_reading_failed
    DubNotice.SoundUnavailable -> R.string.notice_sound_unavailable
    DubNotice.LanguageUnavailable -> R.string.notice_language_unavailable
}

// For uncapped accounts the daily limit notice names the local time of the next UTC day start.
@Composable
fun DubNotice.messageText(isUncapped: Boolean): String {
    // Only this one combination takes the formatted-time branch; every other notice, including the
    // daily limit for capped accounts, falls through to the fixed text from `textResource`.
    if (this == DubNotice.DailyLimitReached && isUncapped) {
        // The locale comes from the app's own `app_language` string rather than the device locale,
        // so the time format follows the language the app is showing.
        val tag = stringResource(R.string.app_language)
        val locale = formattingLocale(Locale.forLanguageTag(tag))
        // The next UTC day start is shown in the device's time zone, so on a device at UTC+2 it
        // appears as 02:00, for example "2:00 AM" in an English short time format.
        val time = Instant.ofEpochMilli(nextUtcDayMillis(System.currentTimeMillis()))
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale))
        // The formatted time fills the placeholder in the daily-protection string.
        return stringResource(R.string.notice_daily_protection, time)
    }
    return stringResource(textResource())
}

@StringRes
fun ReadingHint.textResource(): Int = when (this) {
    ReadingHint.MoveFarther -> R.string.hint_move_farther
    ReadingHint.ExtendUpAndDown -> R.string.hint_extend_up_and_down
    ReadingHint.ExtendLeft -> R.string.hint_extend_left
    ReadingHint.ExtendRight -> R.string.hint_extend_right
    ReadingHint.ExtendUp -> R.string.hint_extend_up
    ReadingHint.ExtendDown -> R.string.hint_extend_down
    ReadingHint.Recalibrate -> R.string.hint_recalibrate
    ReadingHint.TooSmall -> R.string.hint_too_small
    ReadingHint.NotSharp -> R.string.hint_not_sharp
}

@StringRes
fun LogDecision.reasonResource(): Int? = when (this) {
    // A spoken entry was not skipped, so it has no reason and callers get null.
    LogDecision.Spoken -> null
    LogDecision.SkippedQueueFull -> R.string.skip_queue_full
    LogDecision.SkippedStale -> R.string.skip_stale
    LogDecision.SkippedLowConfidence -> R.string.skip_low_confidence
    LogDecision.SkippedNarratorOff -> R.string.skip_narrator_off
    LogDecision.SkippedWrongScript -> R.string.skip_wrong_script
    LogDecision.SkippedSpeechUnavailable -> R.string.skip_speech_unavailable
    LogDecision.SkippedRecognizerError -> R.string.skip_recognizer_error
    LogDecision.SkippedDuplicate -> R.string.skip_duplicate
    LogDecision.SkippedGeminiNoAnswer -> R.string.skip_no_answer
    LogDecision.SkippedRateLimited -> R.string.skip_rate_limited
    LogDecision.SkippedDailyLimit -> R.string.skip_daily_limit
    LogDecision.SkippedMonthlyLimit -> R.string.skip_monthly_limit
    LogDecision.SkippedServiceUnavailable -> R.string.skip_service_unavailable
    LogDecision.SkippedServerUnreachable -> R.string.skip_server_unreachable
    LogDecision.Stopped -> R.string.skip_stopped
}

@Composable
fun LogDecision.reasonText(language: VoiceLanguage): String? {
    // The null for spoken entries is passed straight through, so no reason text is shown for them.
    val resource = reasonResource() ?: return null
    // Only the wrong-script reason takes an argument: the voice language's native name, naming the
    // script that was expected.
    return if (this == LogDecision.SkippedWrongScript) {
        stringResource(resource, language.nativeName)
    } else {
        stringResource(resource)
    }
}

/**
 * Overheated shows `danger` while PhoneHot and PhoneMoved stay `limeDot` along with Listening, so
 * only the first group of states turns the dot red.
 */
fun DubStatus.dotColor(): Color = when (this) {
    DubStatus.Stopped,
    DubStatus.NoCameraAccess,
    DubStatus.SignedOut,
    DubStatus.NoSubscription,
    DubStatus.NoConnection,
    DubStatus.Overheated -> danger
    DubStatus.Listening,
    DubStatus.PhoneMoved,
    DubStatus.PhoneHot -> limeDot
}
