package dev.telsalio.android.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ===== Surfaces & lines =====
val Bg = Color(0xFFFFFFFF)
val Surface = Color(0xFFF6F7F9)
val Card = Color(0xFFF1F1F1)
val Line = Color(0xFFE6E8EC)
val Pressed = Color(0xFFE6E8EC)

// ===== Ink (foreground steps) =====
val Ink = Color(0xFF0D0D0D)
val Ink2 = Color(0xFF5F6670)
val Ink3 = Color(0xFF8A8F96)
val InkPressed = Color(0xFF2A2C30)

// ===== Brand =====
val Lime = Color(0xFFD7F55A)
val LimePressed = Color(0xFFC6E641)
val LimeDot = Color(0xFF7FB800)
/**
 * This is an alias, so changing Ink also changes text drawn on lime.
 */
val OnLime = Ink
/**
 * Alpha 0x2E is 46/255, about 18% lime over whatever lies beneath.
 */
val LimeTint = Color(0x2ED7F55A)
val Blue = Color(0xFF3DB6F2)

// ===== Sky band =====
val SkyTop = Color(0xFF1E8FE8)
val SkyBottom = Color(0xFF6EC1F7)
val SkyChip = Color(0xFF1A72C9)
val SkyChipPressed = Color(0xFF155FA8)

// ===== Disabled / danger / glass =====
val DisabledBg = Color(0xFFEEF0F2)
val DisabledFg = Color(0xFFB3B8BF)
val DisabledCircle = Color(0xFFDADDE1)
val Danger = Color(0xFFC62828)

val Glass = Color(0xEBFFFFFF) // 92% white
val GlassSoft = Color(0xE0FFFFFF) // 88% white
/**
 * The scrims reuse Ink's RGB. Their alpha rises from 0x80 through 0x99, 0x9E and 0xB3, roughly
 * 50%, 60%, 62% and 70%.
 */
val ScrimDialog = Color(0x800D0D0D)
val ScrimDub = Color(0x990D0D0D)
val ScrimZone = Color(0x9E0D0D0D)
val ScrimPaused = Color(0xB30D0D0D)

val Dim = Color(0xFF000000)
val GoogleBlue = Color(0xFF4285F4)

val SkyBrush: Brush =
    Brush.verticalGradient(listOf(SkyTop, SkyBottom))
