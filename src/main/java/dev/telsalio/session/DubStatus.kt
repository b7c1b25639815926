/*
 * Lists the nine statuses a dub session can show, from Stopped to Overheated.
 */
package dev.telsalio.session

enum class DubStatus {
    Stopped,

    Listening,

    NoCameraAccess,

    SignedOut,

    NoSubscription,

    NoConnection,

    PhoneMoved,

    PhoneHot,

    Overheated,
}
