/*
 * Names nine distinct hints; declaration order fixes each constant's ordinal.
 */
package dev.telsalio.core

/** Guidance for the user. */
enum class ReadingHint {
    MoveFarther,
    ExtendUpAndDown,
    ExtendLeft,
    ExtendRight,
    ExtendUp,
    ExtendDown,
    Recalibrate,
    TooSmall,
    NotSharp,
}
