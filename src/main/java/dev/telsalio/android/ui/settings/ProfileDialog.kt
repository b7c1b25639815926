package dev.telsalio.android.ui.settings

import dev.telsalio.session.ProfileSummary

/** Which profile dialog is open (exactly one at a time). */
internal sealed interface ProfileDialog {
    data object Create : ProfileDialog

    /**
     * Rename and Delete carry the profile they act on; Create needs none.
     */
    data class Rename(
        val profile: ProfileSummary,
    ) : ProfileDialog

    data class Delete(
        val profile: ProfileSummary,
    ) : ProfileDialog
}
