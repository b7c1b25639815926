package dev.telsalio.session

/** Why a session ended. */
enum class SessionEnd { Stopped, RegionInvalid, RecognizerFailed }
