/*
 * Maps the app's color, radius and type tokens onto Material 3. TelsaLioTheme wraps content in
 * MaterialTheme, so every composable inside reads these values from MaterialTheme.
 */
package dev.telsalio.android.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Material color roles mapped onto the app tokens: primary = lime, surfaces = paper family.
private val TelsaLioColors = lightColorScheme(
    primary = lime,
    onPrimary = onLime,
    primaryContainer = limeTint,
    onPrimaryContainer = ink,
    secondary = ink,
    onSecondary = bg,
    background = bg,
    onBackground = ink,
    surface = bg,
    onSurface = ink,
    surfaceVariant = card,
    onSurfaceVariant = ink2,
    surfaceContainer = surface,
    surfaceContainerHigh = card,
    outline = ink3,
    outlineVariant = line,
    error = danger,
    onError = bg,
    errorContainer = disabledBg,
    onErrorContainer = danger
)

/**
 * Only four sizes are set here, so extraSmall keeps Material's default and Radius.panel stays
 * unmapped.
 */
private val TelsaLioShapes = Shapes(
    small = RoundedCornerShape(Radius.row),       // 14
    medium = RoundedCornerShape(Radius.tile),     // 18
    large = RoundedCornerShape(Radius.card),      // 20
    extraLarge = RoundedCornerShape(Radius.dialog) // 24
)

@Composable
fun TelsaLioTheme(content: @Composable () -> Unit) {
    // Color roles not named in TelsaLioColors keep the defaults that lightColorScheme gives them.
    MaterialTheme(
        colorScheme = TelsaLioColors,
        typography = telsaLioTypography,
        shapes = TelsaLioShapes,
        content = content
    )
}
