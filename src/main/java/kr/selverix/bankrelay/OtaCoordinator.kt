/*
 * Builds one OtaCache on the first open and bootstraps it. Later opens reuse that cache and call
 * resumeDocument, and a single-thread executor is exposed for the work.
 */
package kr.selverix.bankrelay

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class OtaCoordinator {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var store: OtaCache? = null

    fun open(factory: () -> OtaCache): Pair<OtaCache, DashboardDocument> {
        // After the first success, factory is ignored.
        store?.let { return it to it.resumeDocument() }
        val created = factory()
        val bootstrap = created.bootstrap()
        // store is set only after bootstrap returns, so a throw lets the next open try again.
        store = created
        return created to bootstrap
    }
}
