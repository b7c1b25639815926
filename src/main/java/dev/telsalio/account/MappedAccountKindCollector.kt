/*
 * Adapts a collector of account kinds to take nullable account states, converting each through the
 * controller's kindOf before passing it on.
 */
package dev.telsalio.account

import kotlinx.coroutines.flow.FlowCollector

class MappedAccountKindCollector(
    private val collector: FlowCollector<DefaultBillingController.AccountKind>,
    private val controller: DefaultBillingController,
) : FlowCollector<AccountState?> {
    /**
     * Null states also go to kindOf, and each emit waits until the wrapped collector returns.
     */
    override suspend fun emit(value: AccountState?) = collector.emit(controller.kindOf(value))
}
