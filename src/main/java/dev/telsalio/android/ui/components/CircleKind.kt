package dev.telsalio.android.ui.components

import androidx.compose.ui.graphics.Color

import dev.telsalio.android.ui.theme.bg
import dev.telsalio.android.ui.theme.blue
import dev.telsalio.android.ui.theme.ink
import dev.telsalio.android.ui.theme.lime

/**
 * Visual semantics for a circle button: the fill colour and the glyph
 * tint used for each variant.
 */
enum class CircleKind(
    val fill: Color,
    val tint: Color,
) {
    /**
     * Action and ActionLime share the ink fill and differ only in glyph tint.
     */
    Action(ink, bg),
    ActionLime(ink, lime),
    Success(lime, ink),
    Info(blue, ink),
    Neutral(bg, ink),
}
