package dev.telsalio.android.ui.running

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.telsalio.account.LimitActions
import dev.telsalio.account.TopupBlock
import dev.telsalio.android.R
import dev.telsalio.android.language.formattingLocale
import dev.telsalio.android.ui.account.formatSubscriptionDate
import dev.telsalio.android.ui.camera.RegionFrame
import dev.telsalio.android.ui.components.Banner
import dev.telsalio.android.ui.components.BannerKind
import dev.telsalio.android.ui.components.ButtonSize
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.components.GameSecondaryButton
import dev.telsalio.android.ui.components.GameStopPill
import dev.telsalio.android.ui.components.GlassIconButton
import dev.telsalio.android.ui.components.HintBar
import dev.telsalio.android.ui.components.StatusPill
import dev.telsalio.android.ui.theme.blue as Blue
import dev.telsalio.android.ui.theme.glass as Glass
import dev.telsalio.android.ui.theme.GlassSoft
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.ink as Ink
import dev.telsalio.android.ui.theme.ink2 as Ink2
import dev.telsalio.android.ui.theme.ink3 as Ink3
import dev.telsalio.android.ui.theme.lime as Lime
import dev.telsalio.android.ui.theme.Radius
import dev.telsalio.android.ui.theme.ScrimDub
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.core.ReadingHint
import dev.telsalio.core.ViewRect
import dev.telsalio.core.VoiceLanguage
import dev.telsalio.session.CueView
import dev.telsalio.session.DubNotice
import dev.telsalio.session.DubStatus
import dev.telsalio.session.DubUiState
import dev.telsalio.session.JournalEntry

import java.util.Locale

/**
 * The running HUD drawn over the game: the top row (status pill, latency, zone,
 * settings and stop controls), the current line with a speaker avatar, a short
 * journal of recent lines, the reading hints, the notice banners and, once the
 * monthly limit is reached, the purchase offers.
 */
@Composable
fun RunningScreen(
    state: DubUiState,
    profileName: String?,
    onStop: () -> Unit,
    /** Opens Settings: wired to the gear, and to the status pill while a trial shows. */
    onOpenSettings: () -> Unit,
    /** Opens the zone editor on the running region's current geometry. */
    onAdjustZone: (ViewRect) -> Unit,
    /** Trial minutes left, shown beside the profile name; `null` when no trial is shown. */
    trialMinutesLeft: Int? = null,
    /** The purchase offers shown once the monthly limit is reached. */
    limit: LimitActions = NO_LIMIT_ACTIONS,
    /** Opens the Tariffs screen from the limit panel's buttons. */
    onOpenTariffs: () -> Unit = {},
    /** Passed on to the notice texts. */
    isUncapped: Boolean = false,
) {
    val zone = state.regionViewRect

    /* The region ring is drawn first, so the HUD sits over it. */
    Box(
        modifier = Modifier.fillMaxSize().background(ScrimDub),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no region there is no ring, and the zone controls are disabled or hidden.
        if (zone != null) RegionFrame(zone, Modifier.alpha(ZONE_FRAME_ALPHA))

        /* Top to bottom: the top row, the line with its journal, the hints, the
         * notice banners and the limit panel. */
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding()
                .padding(Size.overlayInset),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            /* Opens the zone editor on the current region, if there is one. */
            val adjust = remember(zone, onAdjustZone) {
                { zone?.let(onAdjustZone); Unit }
            }
            // The zone button and hint buttons share the adjust callback; it is re-created when
            // zone or onAdjustZone changes, so it never opens a stale region.
            TopRow(
                state = state,
                profileName = profileName,
                trialMinutesLeft = trialMinutesLeft,
                hasZone = zone != null,
                onAdjustZone = adjust,
                onOpenSettings = onOpenSettings,
                onStop = onStop,
            )

            /* The line fills the height left over. [CurrentCue] scrolls its
             * text internally, so a long line does not grow the panel. */
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.large),
                verticalAlignment = Alignment.Top,
            ) {
                // The cue takes whatever width the journal leaves. With an empty journal the
                // journal is skipped and the cue spans the full row.
                CurrentCue(state.currentCue, Modifier.weight(1f).fillMaxHeight())
                if (state.journal.isNotEmpty()) {
                    Journal(
                        state.journal,
                        state.language,
                        Modifier.width(JournalWidth).fillMaxHeight(),
                    )
                }
            }

            /* Zone hints get an ADJUST ZONE button while a region is known. */
            for (hint in state.hints) {
                val zoneHint = hint.isZoneHint()
                // When zone is null there is no button text, and the remembered click lambda does
                // nothing anyway.
                HintBar(
                    stringResource(hint.textResource()),
                    iconRes = hint.iconRes(),
                    modifier = Modifier.fillMaxWidth(),
                    actionText = if (zoneHint && zone != null) stringResource(R.string.adjust_zone) else null,
                    onAction = remember(zone, onAdjustZone) {
                        { zone?.let(onAdjustZone); Unit }
                    },
                )
            }

            /* Notices render in their declaration order. */
            for (notice in state.notices.sortedBy { it.ordinal }) {
                // Every notice uses the Error kind; isUncapped only changes the wording.
                Banner(notice.messageText(isUncapped), BannerKind.Error)
            }

            // The panel needs the MonthlyLimitReached notice as well as something to offer in
            // limit; the notice alone still draws its banner above.
            if (DubNotice.MonthlyLimitReached in state.notices) LimitPanel(limit, onOpenTariffs)
        }
    }
}

/**
 * The offers behind the monthly limit banner: when the limit resets, why a
 * top-up can't be bought, a plan upgrade and a top-up pack. Both buttons open
 * the Tariffs screen.
 */
@Composable
private fun LimitPanel(limit: LimitActions, onOpenTariffs: () -> Unit) {
    val resetsAt = limit.resetsAtMillis
    // A null topupBlock means no note; either block reason shows its own caption under the reset
    // date.
    val tooLateNote = when (limit.topupBlock) {
        TopupBlock.TooLate -> stringResource(R.string.topup_too_late_note)
        TopupBlock.LimitReached -> stringResource(R.string.topup_limit_reached_note)
        null -> null
    }
    /* Nothing to offer. */
    if (resetsAt == null && limit.pack == null && limit.upgrade == null && tooLateNote == null) {
        // With the default NO_LIMIT_ACTIONS every field is null, so the panel draws nothing even
        // while the limit notice is up.
        return
    }
    // Dates follow the locale named by the app_language resource through formattingLocale, not
    // Locale.getDefault().
    val locale = formattingLocale(Locale.forLanguageTag(stringResource(R.string.app_language)))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Glass, RoundedCornerShape(Radius.card))
            .padding(Spacing.medium),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the width the buttons leave; the upgrade button is sized to its
        // label rather than filling the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall)) {
            if (resetsAt != null) {
                /* Non-breaking spaces keep the date on one line. */
                val resetsOn = formatSubscriptionDate(resetsAt, locale).replace(' ', '\u00a0')
                Text(
                    stringResource(R.string.limit_resets_at, resetsOn),
                    color = Ink,
                    style = TelsaLioType.bodyM,
                )
            }
            if (tooLateNote != null) {
                Text(tooLateNote, color = Ink2, style = TelsaLioType.caption)
            }
        }
        val upgrade = limit.upgrade
        // Only an exact ".00" ending is dropped: "9.00" shows as "9", while "9.50" and "9.0" stay
        // as they are. A null plan name leaves an empty slot in the label.
        if (upgrade != null) GameSecondaryButton(
            text = stringResource(
                R.string.limit_upgrade, upgrade.name.orEmpty(),
                upgrade.priceUsd.removeSuffix(".00"),
            ),
            onClick = onOpenTariffs,
            size = ButtonSize.Dialog,
        )
        val pack = limit.pack
        if (pack != null) GamePrimaryButton(
            text = stringResource(R.string.limit_buy_pack, pack.hours, pack.priceUsd.removeSuffix(".00")),
            onClick = onOpenTariffs,
            size = ButtonSize.Dialog,
        )
    }
}

private const val JOURNAL_ROWS = 4
/**
 * The journal keeps a fixed width; the current line absorbs any change in screen width.
 */
private val JournalWidth = 292.dp
private val AvatarSize = 40.dp
/**
 * Every field is null, so LimitPanel returns without drawing.
 */
private val NO_LIMIT_ACTIONS = LimitActions(null, null, null, null)

/* The region ring stays faint behind the HUD. */
private const val ZONE_FRAME_ALPHA = 0.3f

/** Whether the hint asks to extend the zone, which earns it an `ADJUST ZONE` button. */
private fun ReadingHint.isZoneHint(): Boolean = when (this) {
    // TooSmall is not listed, so it shows its text glyph but never the ADJUST ZONE button.
    ReadingHint.ExtendUp,
    ReadingHint.ExtendUpAndDown,
    ReadingHint.ExtendLeft,
    ReadingHint.ExtendRight,
    ReadingHint.ExtendDown,
    -> true
    else -> false
}

/* An arrow for hints that ask to grow the zone upward, a text glyph for a zone
 * too small to read, a warning for the rest. */
private fun ReadingHint.iconRes(): Int = when (this) {
    // Only the upward extend hints get the arrow; ExtendLeft, ExtendRight and ExtendDown fall
    // through to the warning icon.
    ReadingHint.ExtendUp,
    ReadingHint.ExtendUpAndDown,
    -> R.drawable.ic_arrow_upward
    ReadingHint.TooSmall -> R.drawable.ic_text_fields
    else -> R.drawable.ic_warning
}

@Composable
private fun TopRow(
    state: DubUiState,
    profileName: String?,
    trialMinutesLeft: Int?,
    hasZone: Boolean,
    onAdjustZone: () -> Unit,
    onOpenSettings: () -> Unit,
    onStop: () -> Unit,
) {
    /* Without trial minutes the pill shows only the profile name. */
    val trialStatus = trialMinutesLeft?.let { stringResource(R.string.trial_status, it) }
    /* While listening the pill turns lime with an ink dot. */
    val onLime = state.status == DubStatus.Listening
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        /* The profile name and the trial status ride the pill; while a trial
         * shows, the pill opens Settings. */
        StatusPill(
            label = stringResource(state.status.textResource()),
            modifier = if (trialStatus != null) Modifier.clickable(onClick = onOpenSettings) else Modifier,
            values = listOfNotNull(profileName, trialStatus),
            dotColor = if (onLime) Ink else state.status.dotColor(),
            fill = if (onLime) Lime else Glass,
        )
        // The spacer pushes the latency text and the buttons to the trailing edge.
        Spacer(Modifier.weight(1f))
        // No latency is shown until a measurement exists.
        state.lastLatencyMilliseconds?.let { latency ->
            Text(
                text = stringResource(R.string.run_latency, latency),
                color = Color.White.copy(alpha = 0.7f),
                style = TelsaLioType.caption,
                maxLines = 1,
            )
        }

        /* The zone button is only enabled while a region is known. */
        GlassIconButton(
            iconRes = R.drawable.ic_crop_free,
            contentDescription = stringResource(R.string.adjust_zone),
            onClick = onAdjustZone,
            enabled = hasZone,
        )
        GlassIconButton(
            iconRes = R.drawable.ic_settings,
            contentDescription = stringResource(R.string.settings),
            onClick = onOpenSettings,
        )

        GameStopPill(stringResource(R.string.run_stop), onClick = onStop)
    }
}

@Composable
private fun CurrentCue(view: CueView?, modifier: Modifier) {
    // The scroll state outlives each line and is reset only when the text changes, so a repeat of
    // the same text keeps its scroll position.
    val scroll = rememberScrollState()
    /* A new line starts at the top. */
    LaunchedEffect(view?.text) { scroll.scrollTo(0) }

    Column(
        modifier = modifier
            .background(Glass, RoundedCornerShape(Radius.dialog))
            .padding(horizontal = Spacing.content, vertical = Spacing.extraLarge),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        if (view == null) {
            Text(stringResource(R.string.run_waiting), color = Ink2, style = TelsaLioType.body)
            // Column is inline, so this return leaves CurrentCue once the waiting text is drawn;
            // the glass panel still shows, but without the speaker row or line text.
            return
        }

        /* Left to right: avatar, name and voice, voice meter. */
        val speaker = view.speakerName ?: stringResource(R.string.run_narrator)
        val voice = view.voiceName
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(AvatarSize)
                    .background(Blue, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // An empty, non-null speaker name leaves the avatar blank; a null name falls back
                // to the narrator label's first letter.
                Text(speaker.take(1).uppercase(), color = Ink, style = TelsaLioType.titleS)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = speaker.uppercase(),
                    color = Ink,
                    style = TelsaLioType.speaker,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The voice caption appears only when the cue names a voice.
                voice?.let {
                    Text(
                        text = stringResource(R.string.run_voice, it),
                        color = Ink2,
                        style = TelsaLioType.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            VoiceMark()
        }

        /* Long lines scroll inside the panel. */
        Text(
            text = view.text,
            color = Ink,
            style = TelsaLioType.dubLine,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.verticalScroll(scroll),
        )
    }
}

/* A static voice meter: six ink bars of fixed heights. */
private val VoiceBarHeights = listOf(10.dp, 18.dp, 28.dp, 20.dp, 12.dp, 8.dp)

/**
 * Six 4 dp bars with five 3 dp gaps make the meter 39 dp wide and, from the 28 dp bar, 28 dp tall.
 */
@Composable
private fun VoiceMark() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (height in VoiceBarHeights) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(height)
                    .background(Ink, RoundedCornerShape(Radius.meterBar)),
            )
        }
    }
}

@Composable
private fun Journal(entries: List<JournalEntry>, language: VoiceLanguage, modifier: Modifier) {
    Column(
        modifier = modifier
            .background(GlassSoft, RoundedCornerShape(Radius.dialog))
            .padding(horizontal = Spacing.inCard, vertical = Spacing.large + Spacing.extraSmall),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        Text(
            text = stringResource(R.string.run_journal_title).uppercase(),
            color = Ink3,
            style = TelsaLioType.label,
        )
        // Only the last four entries show; with seven entries, the ones at indices 3 to 6 are
        // drawn.
        val recent = entries.takeLast(JOURNAL_ROWS)
        // isLast compares against the trimmed list, so the final shown entry is drawn in Ink and
        // the earlier ones in Ink2.
        recent.forEachIndexed { index, entry ->
            JournalRow(entry, language, isLast = index == recent.lastIndex)
        }
    }
}

@Composable
private fun JournalRow(entry: JournalEntry, language: VoiceLanguage, isLast: Boolean) {
    val speaker = entry.speakerName ?: stringResource(R.string.run_narrator)
    // A null reason drops the third line; when present it has no line limit and may wrap.
    val reason = entry.decision.reasonText(language)
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.hairline)) {
        Text(
            text = speaker.uppercase(),
            color = if (isLast) Ink else Ink2,
            style = TelsaLioType.labelS,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Journal text is cut to two lines, unlike the current line's six.
        Text(
            text = entry.text,
            color = if (isLast) Ink else Ink2,
            style = TelsaLioType.bodyS,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        reason?.let {
            Text(
                text = it,
                color = Ink3,
                style = TelsaLioType.caption,
            )
        }
    }
}
