package dev.telsalio.account

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each account state of [source] to its account kind. */
class MappedAccountKindFlow(
    private val source: Flow<AccountState?>,
    private val controller: DefaultBillingController,
) : Flow<DefaultBillingController.AccountKind> {
    /**
     * Each collect starts a new collection of source; nothing is cached or shared here.
     */
    override suspend fun collect(collector: FlowCollector<DefaultBillingController.AccountKind>) =
        source.collect(MappedAccountKindCollector(collector, controller))
}
