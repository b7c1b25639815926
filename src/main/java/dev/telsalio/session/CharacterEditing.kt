/*
 * Reports running status and applies a CharacterEdit to a character by id.
 */
package dev.telsalio.session

import dev.telsalio.core.CharacterEdit

interface CharacterEditing {
    fun isRunning(): Boolean
    fun applyEdit(characterId: String, edit: CharacterEdit)
}
