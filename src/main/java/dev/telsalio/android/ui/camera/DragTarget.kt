package dev.telsalio.android.ui.camera

/** Which part of a region the active gesture is manipulating. */
enum class DragTarget { None, Move, TopLeft, TopRight, BottomLeft, BottomRight, Top, Bottom, Left, Right }
