package dev.telsalio.android.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import dev.telsalio.android.R

// The artwork is rendered bigger than its box and clipped to it.
private const val ART_SCALE = 1.9f

@Composable
fun Logo(modifier: Modifier = Modifier, size: Dp = 104.dp) {
    // important it's clip & requiredSize ... clip the whole thing and don't make the image inherit box size limits
    Box(modifier = modifier.size(size).clipToBounds(), contentAlignment = Alignment.Center) {
        // requiredSize lets the image exceed the box's constraints. At the default 104dp it draws
        // about 197.6dp wide, centred, and clipToBounds trims the overflow.
        Image(
            painter = painterResource(R.drawable.ic_logo),
            contentDescription = null,
            modifier = Modifier.requiredSize(size * ART_SCALE),
        )
    }
}
