package dev.telsalio.session

/**
 * One profile as a line in the list.
 */
data class ProfileSummary(
    val id: String,
    val name: String,
    val isBuiltIn: Boolean = false,
)
