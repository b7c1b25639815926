package dev.telsalio.android.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import dev.telsalio.android.R

/** IBM Plex Mono, for the labels and eyebrows. */
val plexMonoFamily = FontFamily(Font(R.font.ibm_plex_mono_medium, FontWeight.Medium))

/** Manrope in the weights that res/font holds: the family of every role that sets none. */
private val manropeFamily = FontFamily(
    Font(R.font.manrope_regular, FontWeight.Normal),
    Font(R.font.manrope_medium, FontWeight.Medium),
    Font(R.font.manrope_semibold, FontWeight.SemiBold),
    Font(R.font.manrope_bold, FontWeight.Bold),
)

/** Material's roles in Manrope, so that the TelsaLioType styles merged over them get it too. */
val telsaLioTypography = Typography().run {
    fun TextStyle.manrope() = copy(fontFamily = manropeFamily)
    Typography(
        displayLarge.manrope(), displayMedium.manrope(), displaySmall.manrope(),
        headlineLarge.manrope(), headlineMedium.manrope(), headlineSmall.manrope(),
        titleLarge.manrope(), titleMedium.manrope(), titleSmall.manrope(),
        bodyLarge.manrope(), bodyMedium.manrope(), bodySmall.manrope(),
        labelLarge.manrope(), labelMedium.manrope(), labelSmall.manrope(),
    )
}

/**
 * Type scale: one role, one style.
 */
object TelsaLioType {

    /**
     * Every role is built from a size and line-height pair in whole sp. For example, style(38, 44,
     * …) gives 38sp text on 44sp lines. Tracking defaults to TextUnit.Unspecified and family to
     * null, so those attributes stay unset and come from whatever style this is merged with.
     * Negative tracking tightens the large headings, and positive values spread out the small
     * labels.
     */
    private fun style(
        sizeSp: Int,
        lineSp: Int,
        weight: FontWeight,
        tracking: TextUnit = TextUnit.Unspecified,
        family: FontFamily? = null
    ) = TextStyle(
        fontSize = sizeSp.sp,
        lineHeight = lineSp.sp,
        fontWeight = weight,
        letterSpacing = tracking,
        fontFamily = family
    )

    // === Display & headlines ===
    // 38/44 tracking -0.8.
    val display = style(38, 44, FontWeight.Medium, (-0.8).sp)

    // 32/40 tracking -0.5, dub line.
    val dubLine = style(32, 40, FontWeight.Normal, (-0.5).sp)

    // 28/34 tracking -0.5.
    val headline = style(28, 34, FontWeight.Normal, (-0.5).sp)

    // 24/30 tracking -0.4.
    val headlineS = style(24, 30, FontWeight.Normal, (-0.4).sp)

    // 44/50 tracking -1.3, big metric.
    val price = style(44, 50, FontWeight.Normal, (-1.3).sp)

    // === Titles & body ===
    // 22/28 medium tracking -0.3.
    val titleL = style(22, 28, FontWeight.Medium, (-0.3).sp)

    // 20/26 medium tracking -0.2.
    val title = style(20, 26, FontWeight.Medium, (-0.2).sp)

    // 17/24 medium.
    val titleS = style(17, 24, FontWeight.Medium)

    // 16/22.
    val body = style(16, 22, FontWeight.Normal)

    // 15/22.
    val bodyM = style(15, 22, FontWeight.Normal)

    // 14/20.
    val bodyS = style(14, 20, FontWeight.Normal)

    // 13/18.
    val caption = style(13, 18, FontWeight.Normal)

    // 15/20 medium.
    val button = style(15, 20, FontWeight.Medium)

    // 14/20 medium.
    val buttonS = style(14, 20, FontWeight.Medium)

    // 14/20 semibold.
    val value = style(14, 20, FontWeight.SemiBold)

    // === Labels & eyebrows (IBM Plex Mono) ===
    // 11/14 medium tracking 1.3.
    val label = style(11, 14, FontWeight.Medium, 1.3.sp, plexMonoFamily)

    // 10/12 medium tracking 1.0.
    val labelS = style(10, 12, FontWeight.Medium, 1.0.sp, plexMonoFamily)

    // 13/16 semibold tracking 0.8.
    val capsStrong = style(13, 16, FontWeight.SemiBold, 0.8.sp)

    // 15/18 semibold tracking 0.9, speaker names.
    val speaker = style(15, 18, FontWeight.SemiBold, 0.9.sp)
}
