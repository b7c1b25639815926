package dev.telsalio.account

/**
 * The latest available release.
 *
 * [versionCode] is compared with the installed one, [versionName] is shown to the user,
 * [downloadUrl] points to the APK, and [notes] holds the change log by language code.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val notes: Map<String, List<String>>,
)
