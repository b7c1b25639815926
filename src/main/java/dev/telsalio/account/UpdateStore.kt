/*
 * Loads and saves an UpdateMemory; save returns a Boolean result.
 */
package dev.telsalio.account

interface UpdateStore {
    fun load(): UpdateMemory

    fun save(memory: UpdateMemory): Boolean
}
