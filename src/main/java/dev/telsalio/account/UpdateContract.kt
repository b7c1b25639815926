package dev.telsalio.account

// Shared helpers of the self-update feature: release notes language selection, the notification
// decision and the check period.

private const val FALLBACK_ENGLISH = "en"

/**
 * Tried last, after English, when neither the requested language nor English has notes.
 */
private const val FALLBACK_RUSSIAN = "ru"

/** How often an update check is due: six hours. */
const val UPDATE_CHECK_INTERVAL_MILLIS: Long = 6 * 60 * 60 * 1000L

/**
 * The release notes for [languageKey], trimmed and without blank lines.
 *
 * Tries [languageKey], then its part before the first `-` (`ru` for `ru-RU`), then English
 * and Russian, and returns the first non-empty list; an empty list if none has notes.
 */
fun releaseNotesFor(notes: Map<String, List<String>>, languageKey: String): List<String> {
    // Without a '-', substringBefore returns the whole key, so that entry repeats the first; a
    // repeat only costs another lookup.
    val chain = listOf(
        languageKey,
        languageKey.substringBefore('-'),
        FALLBACK_ENGLISH,
        FALLBACK_RUSSIAN,
    )
    // Blank-only lists count as missing: notes {"de": [" "], "en": [" Fix "]} with "de-AT" give
    // ["Fix"].
    return chain.firstNotNullOfOrNull { code ->
        notes[code]?.map(String::trim)?.filter(String::isNotEmpty)?.takeIf(List<String>::isNotEmpty)
    }.orEmpty()
}

/**
 * What to do about the update notification: post it, ask for the notification permission
 * first, or do nothing.
 */
fun notificationStep(
    notificationVersionCode: Int?,
    isOnMainScreen: Boolean,
    isRunGoing: Boolean,
    needsPermission: Boolean,
    isPermissionGranted: Boolean,
    wasPermissionAsked: Boolean,
): NotificationStep = when {
    // Nothing to notify about, not on the main screen, or a run is going.
    notificationVersionCode == null || !isOnMainScreen || isRunGoing -> NotificationStep.None

    // Posting is allowed.
    !needsPermission || isPermissionGranted -> NotificationStep.Post

    // The permission is missing and has not been asked for yet.
    !wasPermissionAsked -> NotificationStep.AskPermission

    else -> NotificationStep.None
}
