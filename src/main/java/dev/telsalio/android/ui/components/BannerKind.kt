package dev.telsalio.android.ui.components

import androidx.compose.ui.graphics.Color
import dev.telsalio.android.R
import dev.telsalio.android.ui.theme.lime

// Icon, icon circle style and dimmed-variant tint for each banner kind.
enum class BannerKind(val iconRes: Int, val circle: CircleKind, val onDimmed: Color) {
    /**
     * Only Error uses the Action circle and a white dimmed tint.
     */
    Warning(R.drawable.ic_warning, CircleKind.Info, lime),
    Error(R.drawable.ic_error, CircleKind.Action, Color.White),
    Update(R.drawable.ic_download, CircleKind.Info, lime),
}
