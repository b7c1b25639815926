@file:JvmName("LanguageCatalogKt")

package dev.telsalio.session

import dev.telsalio.core.OcrModel

/**
 * Server names are enum names in lowercase, so a constant FOO becomes "foo".
 */
val OcrModel.serverName: String
    get() = name.lowercase()
