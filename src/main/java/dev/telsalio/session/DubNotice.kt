/*
 * Fixed set of notices a dub session can report.
 */
package dev.telsalio.session

enum class DubNotice {
    ServerUnreachable,
    DailyLimitReached,
    MonthlyLimitReached,
    ServiceUnavailable,
    ReadingFailed,
    SoundUnavailable,
    LanguageUnavailable,
}
