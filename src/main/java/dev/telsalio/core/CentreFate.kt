/*
 * Names four alternative outcomes for a centre, one per value.
 */
package dev.telsalio.core

enum class CentreFate { Centred, CutByZoneEdge, KnownSpeakerOffCentre, OffCentre }
