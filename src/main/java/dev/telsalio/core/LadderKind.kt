package dev.telsalio.core

/**
 * The voice ladder a gender picks from. Narrator maps to its own slot;
 * [Gender.Unknown] falls back to the male ladder.
 */
internal enum class LadderKind {
    Female,
    Male,
    Narrator,
    ;
    companion object {
        fun of(gender: Gender): LadderKind = when (gender) {
            Gender.Female -> Female
            // Unknown speakers draw voices from the same ladder as male ones.
            Gender.Male, Gender.Unknown -> Male
            Gender.Narrator -> Narrator
        }
    }
}
