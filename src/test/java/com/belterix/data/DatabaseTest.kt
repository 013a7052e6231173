/*
 * Opens the Room database through DatabaseProvider under Robolectric, writes a customer and a
 * sync-queue row, and reads them back.
 */
package com.belterix.data

import org.robolectric.RuntimeEnvironment
import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.DatabaseProvider
import com.belterix.data.local.GenericSyncEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    @Test fun databaseOpensFreshAndKeepsRowsAndQueue() = runBlocking {
        val db = DatabaseProvider.get(RuntimeEnvironment.getApplication())
        db.customerDao().upsert(CustomerEntity(id = "c1", name = "Rahim", phone = "017", email = null, address = null))
        assertEquals("Rahim", db.customerDao().findById("c1")?.name)
        db.genericSyncDao().upsert(
            GenericSyncEntity(id = "q1", entityType = "customer", entityId = "c1", operation = "CREATE", payload = "{}", createdAt = 1, updatedAt = 1),
        )
        // The queue row was given no status, yet it is counted as PENDING, so that is its default.
        assertEquals(1, db.genericSyncDao().countByStatus("PENDING"))
    }
}
