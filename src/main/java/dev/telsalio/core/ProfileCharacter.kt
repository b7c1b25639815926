/*
 * Pairs a character's name and alias list with its profile voice.
 */
package dev.telsalio.core

data class ProfileCharacter(
    val name: String,
    val aliases: List<String>,
    val voice: ProfileVoice,
)
