/*
 * Controls a dub session with start, stop and observable UI state.
 */
package dev.telsalio.session

import kotlinx.coroutines.flow.StateFlow

interface DubController {
    val state: StateFlow<DubUiState>
    fun start()
    fun stop()
}
