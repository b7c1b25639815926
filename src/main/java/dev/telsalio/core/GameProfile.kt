package dev.telsalio.core

/**
 * A game's character table: gender and voice settings for speakers seen in that
 * game.
 *
 * @property id The game identifier.
 * @property title Human label of the game.
 * @property characters The per-speaker entries, in order.
 */
data class GameProfile(
    val id: String,
    val title: String,
    val characters: List<GameCharacter> = emptyList(),
)
