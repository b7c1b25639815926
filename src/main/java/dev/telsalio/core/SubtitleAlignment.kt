package dev.telsalio.core

/** Выравнивание субтитра. */
enum class SubtitleAlignment { Centered, Left, Right }
