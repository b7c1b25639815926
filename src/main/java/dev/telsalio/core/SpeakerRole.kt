package dev.telsalio.core

/** Who speaks a detected row. */
enum class SpeakerRole {
    /**
     * Declaration order fixes ordinals and natural ordering, so reordering changes any sort or
     * comparison of roles.
     */
    Main,
    Background,
    Narrator,
}
