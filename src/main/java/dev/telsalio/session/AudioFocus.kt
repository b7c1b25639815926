package dev.telsalio.session

interface AudioFocus {
    /** Request audio focus; returns false if denied. [onLost] fires if the system takes it away. */
    fun acquire(onLost: () -> Unit): Boolean

    /**
     * Gives back the focus taken by a successful acquire call.
     */
    fun release()
}
