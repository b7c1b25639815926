/*
 * Holds the app palette as top-level Compose colors in ARGB form, with alpha in the leading byte.
 * Theme.kt maps many of them onto Material roles, and SkyTop and SkyBottom feed the gradient brush
 * at the end.
 */
package dev.telsalio.android.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ===== Surfaces & lines =====
val bg = Color(0xFFFFFFFF)
val surface = Color(0xFFF6F7F9)
val card = Color(0xFFF1F1F1)
val line = Color(0xFFE6E8EC)
/**
 * Same value as line but a separate val, so changing one leaves the other as it is, unlike the
 * onLime alias.
 */
val pressed = Color(0xFFE6E8EC)

// ===== Ink (foreground steps) =====
val ink = Color(0xFF0D0D0D)
val ink2 = Color(0xFF5F6670)
val ink3 = Color(0xFF8A8F96)
val inkPressed = Color(0xFF2A2C30)

// ===== Brand =====
val lime = Color(0xFFD7F55A)
val limePressed = Color(0xFFC6E641)
val limeDot = Color(0xFF7FB800)
/**
 * This is an alias, so changing ink also changes text drawn on lime.
 */
val onLime = ink
/**
 * Keeps lime's RGB with a lower alpha byte, and Theme.kt uses it as primaryContainer.
 */
val limeTint = Color(0x2ED7F55A)
val blue = Color(0xFF3DB6F2)

// ===== Sky band =====
val SkyTop = Color(0xFF1E8FE8)
val SkyBottom = Color(0xFF6EC1F7)
val skyChip = Color(0xFF1A72C9)
val skyChipPressed = Color(0xFF155FA8)

// ===== Disabled / danger / glass =====
val disabledBg = Color(0xFFEEF0F2)
val disabledFg = Color(0xFFB3B8BF)
val disabledCircle = Color(0xFFDADDE1)
val danger = Color(0xFFC62828)

val glass = Color(0xEBFFFFFF) // 92% white
val GlassSoft = Color(0xE0FFFFFF) // 88% white
val scrimDialog = Color(0x800D0D0D)
val ScrimDub = Color(0x990D0D0D)
val scrimZone = Color(0x9E0D0D0D)
val ScrimPaused = Color(0xB30D0D0D)

val Dim = Color(0xFF000000)
val GoogleBlue = Color(0xFF4285F4)

val SkyBrush: Brush =
    Brush.verticalGradient(listOf(SkyTop, SkyBottom))
