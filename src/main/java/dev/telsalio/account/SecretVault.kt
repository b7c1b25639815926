package dev.telsalio.account

/**
 * One secret slot in the device vault.
 */
interface SecretVault {
    /**
     * There is no key argument, so read, write and delete all act on one slot.
     */
    fun read(): String?
    fun write(value: String): Boolean
    fun delete(): Boolean
}
