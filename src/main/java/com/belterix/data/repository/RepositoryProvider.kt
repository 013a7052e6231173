/*
 * Builds a Repository from the application context, wiring in the database and each of its DAOs, a
 * session store, a sync-state store and an API client. The two public entry points differ only in
 * triggerSync: create makes it enqueue SyncWorker, while createForWorker passes an empty lambda.
 * The API client is given an unauthorized handler that clears the session, cancels SyncWorker and
 * then notifies AuthEvents.
 */
package com.belterix.data.repository

import android.content.Context
import com.belterix.auth.AuthEvents
import com.belterix.auth.SessionStore
import com.belterix.data.local.DatabaseProvider
import com.belterix.data.remote.ApiFactory
import com.belterix.sync.SyncStateStore
import com.belterix.sync.SyncWorker

object RepositoryProvider {
    fun create(context: Context): Repository = createInternal(context) {
        SyncWorker.enqueue(context)
    }

    /**
     * With an empty triggerSync, a repository call that requests a sync enqueues nothing.
     */
    fun createForWorker(context: Context): Repository = createInternal(context) {}

    private fun createInternal(context: Context, triggerSync: () -> Unit): Repository {
        // Every store and DAO below is built from the application context, so none of them keeps a
        // caller's Activity or Service alive.
        val applicationContext = context.applicationContext
        val database = DatabaseProvider.get(applicationContext)
        val sessionStore = SessionStore(applicationContext)
        val syncStateStore = SyncStateStore(applicationContext)
        return Repository(
            api = ApiFactory.create(sessionStore) {
                // The session is cleared and background sync is cancelled before AuthEvents
                // listeners are told, so they already see a signed-out state.
                sessionStore.clear()
                SyncWorker.cancel(applicationContext)
                AuthEvents.notifyUnauthorized()
            },
            sessionStore = sessionStore,
            database = database,
            customerDao = database.customerDao(),
            vehicleDao = database.vehicleDao(),
            repairOrderDao = database.repairOrderDao(),
            repairOrderItemDao = database.repairOrderItemDao(),
            invoiceDao = database.invoiceDao(),
            paymentDao = database.paymentDao(),
            partDao = database.partDao(),
            inventoryTransactionDao = database.inventoryTransactionDao(),
            invoiceSyncDao = database.invoiceSyncDao(),
            paymentSyncDao = database.paymentSyncDao(),
            repairOrderSyncDao = database.repairOrderSyncDao(),
            genericSyncDao = database.genericSyncDao(),
            vehicleEventOutboxDao = database.vehicleEventOutboxDao(),
            deviceHealthOutboxDao = database.deviceHealthOutboxDao(),
            syncStateStore = syncStateStore,
            triggerSync = triggerSync,
        )
    }
}
