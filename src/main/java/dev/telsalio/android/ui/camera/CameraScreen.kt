package dev.telsalio.android.ui.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.telsalio.android.R
import dev.telsalio.android.ui.components.BannerKind
import dev.telsalio.android.ui.components.Banner
import dev.telsalio.android.ui.components.ButtonSize
import dev.telsalio.android.ui.components.GamePrimaryButton
import dev.telsalio.android.ui.components.GlassIconButton
import dev.telsalio.android.ui.components.RailIcon
import dev.telsalio.android.ui.components.ActionRail
import dev.telsalio.android.ui.components.RailTile
import dev.telsalio.android.ui.components.RailTileStyle
import dev.telsalio.android.ui.components.StatusPill
import dev.telsalio.android.ui.components.ZoomChip
import dev.telsalio.android.ui.components.EmptyStateCircle
import dev.telsalio.android.ui.theme.TelsaLioType
import dev.telsalio.android.ui.theme.Size
import dev.telsalio.android.ui.theme.Spacing
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.ink2
import dev.telsalio.android.ui.theme.surface
import dev.telsalio.android.ui.theme.limeDot
import dev.telsalio.android.ui.theme.danger
import dev.telsalio.core.ViewRect
import dev.telsalio.session.ReadingPreviewState
import kotlinx.coroutines.flow.StateFlow

/** Weight of the START tile on the action rail. */
private const val START_WEIGHT = 1.5f

/** Width cap for the status [Banner]s. */
private val BannerMaxWidth = 520.dp

/**
 * The landscape gateway screen: a full-screen camera area with the region outline, and overlays
 * that respect `systemBarsPadding` — the status pill, banners, zoom chip and the right action rail.
 *
 * The status [StatusPill] reports camera / calibration readiness; with a trial line it also opens
 * settings on tap.
 */
@Composable
fun CameraScreen(
    hasPermission: Boolean,
    readingState: ReadingPreviewState,
    /** The saved profile's name, or `null`; shown in the status pill and in the START caption. */
    profileName: String?,
    /**
     * The live camera zoom ratio. The [ZoomChip] collects it lifecycle-aware in its own composable,
     * so the screen does not recompose on every tick.
     */
    zoomRatio: StateFlow<Float>,
    /** Multiplicative pinch scale; only called when it differs from 1. */
    onPinch: (Float) -> Unit,
    /** Jump to this absolute zoom ratio — the next step picked by the zoom chip. */
    onZoomTo: (Float) -> Unit,
    onCalibrate: () -> Unit,
    onAdjustZone: (ViewRect) -> Unit,
    onStart: () -> Unit,
    onOpenSettings: () -> Unit,
    /** Minutes left in the trial, or null outside a trial (no trial line in the status pill). */
    trialMinutesLeft: Int? = null,
    /** The newer release to announce in the update banner, or null to hide the banner. */
    updateVersionName: String? = null,
    /** "Download" on the update banner. */
    onDownloadUpdate: () -> Unit = {},
    /** × on the update banner. */
    onDismissUpdate: () -> Unit = {},
) {
    // Read once so the outline, banner, START and ADJUST ZONE all decide from the same rect.
    val regionViewRect = readingState.regionViewRect
    // Keeps the pinch handler current without restarting the gesture detector.
    val currentOnPinch by rememberUpdatedState(onPinch)
    // Full-screen camera area: pinch zooms; the no-camera placeholder and the region outline are
    // drawn here, with the overlays on top.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // With panZoomLock off, zoom is reported even while the gesture also pans or
                    // rotates. Pure-pan frames report zoom 1 and are dropped, so onPinch only gets
                    // real scale changes.
                    detectTransformGestures(panZoomLock = false) { _, _, zoom, _ ->
                        if (zoom != 1f) currentOnPinch(zoom)
                    }
                },
    ) {
        if (!hasPermission) {
            // The camera area itself ignores insets, so the placeholder adds systemBarsPadding to
            // keep its text out from under the system bars.
            NoCameraPlaceholder(modifier = Modifier.fillMaxSize().systemBarsPadding())
        }

        // The outline is hidden while recalibration is pending, so a stale zone is never drawn
        // over the preview, and it is never drawn without camera permission.
        if (hasPermission && regionViewRect != null && !readingState.needsRecalibration) {
            RegionFrame(
                viewRect = regionViewRect,
                tag = stringResource(R.string.zone_tag),
            )
        }

        // Overlays respect system insets (unlike the camera area) so they never sit under the notch.
        Box(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
            // Status block at top-start; the action rail is centred on the end edge.
            Column(
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        // The end padding keeps the block from running under the right action rail.
                        .padding(Size.overlayInset, Size.overlayInset, RailReservedWidth, 0.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.small),
                horizontalAlignment = Alignment.Start,
            ) {
                // The status dot is lime when the camera is available and the danger colour otherwise.
                val statusRes =
                    when {
                        // Missing permission takes priority, even if readingState reports
                        // canStart.
                        !hasPermission -> R.string.status_no_camera
                        readingState.canStart -> R.string.status_ready_to_start
                        else -> R.string.status_ready_to_calibrate
                    }
                // Profile line first, then the trial countdown, then the camera/calibration status.
                val trialLine = trialMinutesLeft?.let { stringResource(R.string.trial_status, it) }
                // listOfNotNull drops a missing profile name or trial line. The status string is
                // never null, so the pill always has at least one line, and that line comes last.
                val metaLines = listOfNotNull(profileName, trialLine, stringResource(statusRes))
                // With a trial line, tapping the pill opens settings; otherwise it is inert.
                StatusPill(
                    label = stringResource(R.string.camera_label),
                    values = metaLines,
                    dotColor = if (hasPermission) limeDot else danger,
                    modifier =
                        if (trialLine != null) Modifier.clickable(onClick = onOpenSettings) else Modifier,
                )

                // The recalibration banner does not depend on permission.
                if (readingState.needsRecalibration) {
                    // The saved zone no longer matches the camera; say whether orientation or zoom
                    // changed it.
                    Banner(
                        text =
                            stringResource(
                                if (regionViewRect == null) {
                                    // needsRecalibration with no region rect is read as an
                                    // orientation change, since the saved zone cannot be placed in
                                    // this view at all.
                                    R.string.recalibrate_orientation_changed
                                } else {
                                    // A rect that still exists but needs recalibration is read as
                                    // a zoom change; the ADJUST ZONE tile stays enabled in this
                                    // case.
                                    R.string.recalibrate_zoom_changed
                                },
                            ),
                        kind = BannerKind.Warning,
                        modifier = Modifier.widthIn(max = BannerMaxWidth),
                    )
                }

                // Either banner can show alone or both together. The column stacks them under the
                // pill with Spacing.small between them.
                if (updateVersionName != null) {
                    // Update banner with a download button and a dismiss button.
                    Banner(
                        text = stringResource(R.string.update_banner_text, updateVersionName),
                        kind = BannerKind.Update,
                        modifier = Modifier.widthIn(max = BannerMaxWidth),
                    ) {
                        GamePrimaryButton(
                            text = stringResource(R.string.update_download),
                            onClick = onDownloadUpdate,
                            size = ButtonSize.Small,
                        )
                        // × dismisses the banner.
                        GlassIconButton(
                            iconRes = R.drawable.ic_close,
                            contentDescription = stringResource(R.string.update_dismiss_description),
                            onClick = onDismissUpdate,
                        )
                    }
                }
            }

            // Zoom chip at bottom-start, clear of the action rail.
            if (hasPermission) {
                // Without permission there is no camera to zoom, so the chip is left out.
                GatewayZoomChip(
                    zoomRatio = zoomRatio,
                    onZoomTo = onZoomTo,
                    modifier = Modifier.align(Alignment.BottomStart).padding(
                        start = Size.overlayInset,
                        bottom = Size.overlayInset,
                    ),
                )
            }

            // The action rail on the end edge.
            ActionRail(modifier = Modifier.align(Alignment.CenterEnd)) {
                // START is enabled only with an up-to-date zone on screen.
                val zoneReady = !readingState.needsRecalibration && regionViewRect != null
                // START is shown only when reading can start.
                if (readingState.canStart) {
                    // START can be shown yet disabled: canStart is true but the zone is missing or
                    // stale. The caption then says the zone is missing rather than naming the
                    // profile.
                    RailTile(
                        label = stringResource(R.string.start),
                        iconRes = R.drawable.ic_play_arrow,
                        onClick = onStart,
                        style = RailTileStyle.Primary,
                        enabled = zoneReady,
                        weight = START_WEIGHT,
                        caption = zoneCaption(profileName, isZoneReady = zoneReady),
                    )
                }
                // The onClick also checks for null because the rect is read at composition and the
                // tile may be tapped before it goes disabled. This tile does not depend on
                // needsRecalibration, only on a rect being present.
                RailTile(
                    label = stringResource(R.string.adjust_zone),
                    iconRes = R.drawable.ic_crop_free,
                    onClick = { regionViewRect?.let(onAdjustZone) },
                    // Adjusting needs a region outline on screen.
                    enabled = regionViewRect != null,
                    icon = RailIcon.Blue,
                )
                // CALIBRATE is the primary, larger tile until reading can start.
                RailTile(
                    label = stringResource(R.string.calibrate),
                    iconRes = R.drawable.ic_center_focus_strong,
                    onClick = onCalibrate,
                    style =
                        if (readingState.canStart) RailTileStyle.Secondary else RailTileStyle.Primary,
                    weight = if (readingState.canStart) 1f else 1.5f,
                    icon = RailIcon.Ink,
                )
                // Settings is always enabled, so the trial pill is not the only way to reach it.
                RailTile(
                    label = stringResource(R.string.settings),
                    iconRes = R.drawable.ic_settings,
                    onClick = onOpenSettings,
                )
            }
        }
    }
}

/**
 * Live zoom chip that lifecycle-collects [zoomRatio] inside its own composable so the parent
 * screen does not recompose on every zoom tick.
 */
@Composable
private fun GatewayZoomChip(
    zoomRatio: StateFlow<Float>,
    onZoomTo: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collected here rather than in CameraScreen, so each zoom update recomposes only this chip.
    val zoom by zoomRatio.collectAsStateWithLifecycle()
    ZoomChip(
        text = stringResource(R.string.zoom_value, zoom),
        // Tapping jumps to the next zoom step.
        onClick = { onZoomTo(nextZoomStep(zoom)) },
        modifier = modifier,
    )
}

/** Caption under START: zone missing, ready, or ready for the named profile. */
@Composable
private fun zoneCaption(
    profileName: String?,
    isZoneReady: Boolean,
): String =
    when {
        // A missing or stale zone takes priority over the profile name.
        !isZoneReady -> stringResource(R.string.rail_zone_missing)
        profileName == null -> stringResource(R.string.rail_zone_ready_plain)
        else -> stringResource(R.string.rail_zone_ready, profileName)
    }

/** The empty camera area shown without camera permission. */
@Composable
private fun NoCameraPlaceholder(modifier: Modifier = Modifier) {
    // background comes before padding, so the surface colour fills the whole screen, including
    // under the rail. Only the content is centred in the width left of the rail. For example, with
    // an 80 dp rail and 12 dp insets, the last 104 dp stay clear.
    Box(
        modifier =
            modifier
                .background(surface)
                // Leave the right rail column clear.
                .padding(end = RailReservedWidth),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(Spacing.extraLarge),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Camera glyph above the title and hint.
            EmptyStateCircle(iconRes = R.drawable.ic_photo_camera)
            Text(
                text = stringResource(R.string.no_camera_title),
                color = ink,
                textAlign = TextAlign.Center,
                style = TelsaLioType.titleL,
            )
            Text(
                text = stringResource(R.string.no_camera_hint),
                color = ink2,
                textAlign = TextAlign.Center,
                style = TelsaLioType.body,
            )
        }
    }
}

/**
 * Total trailing width reserved for the right [ActionRail]: the rail width plus an inset on each
 * side. Shared by the status block's end padding and the no-camera placeholder's padding.
 */
private val RailReservedWidth = Size.railWidth + Size.railInset * 2
