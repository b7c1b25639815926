package dev.telsalio.android.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Material color roles mapped onto the app tokens: primary = lime, surfaces = paper family.
private val TelsaLioColors = lightColorScheme(
    primary = Lime,
    onPrimary = OnLime,
    primaryContainer = LimeTint,
    onPrimaryContainer = Ink,
    secondary = Ink,
    onSecondary = Bg,
    background = Bg,
    onBackground = Ink,
    surface = Bg,
    onSurface = Ink,
    surfaceVariant = Card,
    onSurfaceVariant = Ink2,
    surfaceContainer = Surface,
    surfaceContainerHigh = Card,
    outline = Ink3,
    outlineVariant = Line,
    error = Danger,
    onError = Bg,
    errorContainer = DisabledBg,
    onErrorContainer = Danger
)

/**
 * Material components read these slots, so changing Radius.row, tile, card or dialog reshapes
 * every component using them.
 */
private val TelsaLioShapes = Shapes(
    small = RoundedCornerShape(Radius.row),       // 14
    medium = RoundedCornerShape(Radius.tile),     // 18
    large = RoundedCornerShape(Radius.card),      // 20
    extraLarge = RoundedCornerShape(Radius.dialog) // 24
)

/**
 * Screens must sit inside this to get the app's colors, type and shapes. Content outside it falls
 * back to Material defaults.
 */
@Composable
fun TelsaLioTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = TelsaLioColors,
        typography = telsaLioTypography,
        shapes = TelsaLioShapes,
        content = content
    )
}
