package dev.telsalio.session

/**
 * Where the profile feature stands. [Unreadable] means the profile data could not be
 * read; it is a different state from [Loading].
 */
sealed interface ProfileState {

    /** Nothing is loaded yet. */
    data object Loading : ProfileState

    /** The profile data could not be read. */
    data object Unreadable : ProfileState

    /**
     * This is the only state that carries a profile. Loading and Unreadable have nothing to read.
     */
    data class Ready(val profile: StoredProfile) : ProfileState
}
