package dev.telsalio.account

/** Поставщик, который всегда возвращает null. */
internal object NullProvider : () -> String? {
    override fun invoke(): String? = null
}
