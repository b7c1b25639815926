/*
 * Exposes a nullable preview state flow alongside start and stop calls.
 */
package dev.telsalio.session

import kotlinx.coroutines.flow.StateFlow

/**
 * The live reading preview.
 */
interface ReadingPreviewController {
    val state: StateFlow<ReadingPreviewState?>
    fun start()
    fun stop()
}
