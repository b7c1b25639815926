/*
 * Attaches a fixed RailSlot as parent data, ignoring and replacing whatever came before.
 */
package dev.telsalio.android.ui.components

import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.unit.Density

internal class RailSlotModifier(private val slot: RailSlot) : ParentDataModifier {

    override fun Density.modifyParentData(parentData: Any?): Any? = slot
}
