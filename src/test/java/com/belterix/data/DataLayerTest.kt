package com.belterix.data

import com.belterix.ServerTest
import com.belterix.auth.SessionStore
import com.belterix.data.local.CustomerEntity
import com.belterix.data.local.DatabaseProvider
import com.belterix.data.local.GenericSyncEntity
import com.belterix.data.local.VehicleEntity
import com.belterix.data.repository.RepositoryProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** Repository, SessionStore and the sync queues against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest : ServerTest() {
    private val repository by lazy { RepositoryProvider.create(app) }
    /**
     * A getter, so each use asks DatabaseProvider again.
     */
    private val db get() = DatabaseProvider.get(app)

    @Test fun loginStoresTheTokensAndAWrongPasswordFails() = runBlocking {
        val refused = runCatching { repository.login("owner@garage.test", "wrong") }.exceptionOrNull() as HttpException
        assertEquals(401, refused.code())
        // A refused login returns 401 with INVALID_CREDENTIALS in the body and stores no token.
        assertTrue(refused.response()!!.errorBody()!!.string().contains("INVALID_CREDENTIALS"))
        assertNull(SessionStore(app).accessToken)

        repository.login("owner@garage.test", "owner123")
        val session = SessionStore(app)
        assertEquals("OWNER", session.userRole)
        assertTrue("payment.create" in session.userPermissions)
    }

    @Test fun localChangesArePushedAndServerChangesArePulled() = runBlocking {
        repository.login("owner@garage.test", "owner123")
        repository.createCustomerLocal(CustomerEntity("cust-1", "Rahim Uddin", "01711000001", null, null))
        // Creating the customer locally queues exactly one PENDING row.
        assertEquals(1, db.genericSyncDao().countByStatus("PENDING"))

        repository.syncPendingFinancialMutations()
        assertEquals(0, db.genericSyncDao().countByStatus("PENDING"))
        assertTrue(serverCall("GET", "api/v1/customers").contains("Rahim Uddin"))

        serverCall("POST", "api/v1/customers", """{"id":"cust-2","name":"Karim Mia","phone":"01711000002"}""")
        repository.syncDirectoryDomain()
        assertEquals(setOf("Rahim Uddin", "Karim Mia"), repository.listLocalCustomers().map { it.name }.toSet())
    }

    @Test fun aStaleVersionEndsAsAConflictInItsQueue() = runBlocking {
        repository.login("owner@garage.test", "owner123")
        repository.createVehicleLocal(VehicleEntity("veh-1", null, "Toyota", "Axio", 2015, null, "DHAKA-METRO-KA-11-2233"))
        repository.syncPendingFinancialMutations()

        // expectedVersion 7 does not match the vehicle just synced, so the server refuses the
        // update. The row ends as CONFLICT and the server keeps "Axio".
        repository.enqueueVehicleUpdate("veh-1", null, "Toyota", "Premio", null, null, null, expectedVersion = 7)
        repository.syncPendingFinancialMutations()
        assertEquals(1, db.genericSyncDao().countByStatus("CONFLICT"))
        assertTrue(serverCall("GET", "api/v1/vehicles").contains("Axio"))
    }

    @Test fun aPlateChangedWithTheOwnerProfileReachesTheServer() = runBlocking {
        repository.login("owner@garage.test", "owner123")
        repository.createVehicleLocal(VehicleEntity("veh-1", null, "Toyota", "Axio", 2015, null, "DHAKA-METRO-KA-11-2233"))
        repository.syncPendingFinancialMutations()

        // Version 1 is the vehicle's version after its first sync. The loosely typed plate is
        // normalized before it is sent, as the server's copy shows.
        repository.enrichVehicleProfile("veh-1", 1, null, "Rahim Uddin", "01711000001", null, null, null, null, "dhaka metro kha 22 3344")
        repository.syncPendingFinancialMutations()
        assertEquals(0, db.genericSyncDao().countByStatus("CONFLICT"))
        assertTrue(serverCall("GET", "api/v1/vehicles").contains("DHAKA-METRO-KHA-22-3344"))
    }

    @Test fun aRefusedTokenEndsTheSession() = runBlocking {
        repository.login("owner@garage.test", "owner123")
        SessionStore(app).setTokens("not-a-token", "not-a-refresh-token")
        // The sync fails on the bad token. runCatching swallows the error, so the check is only
        // that the session was cleared.
        runCatching { repository.syncDirectoryDomain() }
        assertNull(SessionStore(app).accessToken)
    }

    @Test fun upgradeRecoveryRunsOncePerVersion() = runBlocking {
        val runtime = app.getSharedPreferences("belterix_runtime", Context.MODE_PRIVATE)
        // Waits for startup to record its version code, 26, before the test touches the queue.
        waitFor { runtime.getInt("last_version_code", 0) == 26 }
        val queue = db.genericSyncDao()
        queue.upsert(GenericSyncEntity("q-1", "CUSTOMER", "cust-9", "CREATE", """{"id":"cust-9","name":"Lost"}""", syncStatus = "IN_FLIGHT", createdAt = 1, updatedAt = 1))

        app.onCreate()
        Thread.sleep(500)
        // Same version code, so recovery does not run and the IN_FLIGHT row stays as it is.
        assertEquals("IN_FLIGHT", queue.findById("q-1")!!.syncStatus)

        runtime.edit().putInt("last_version_code", 25).commit()
        app.onCreate()
        // With 25 stored, the next onCreate moves the row out of IN_FLIGHT and records 26 again.
        waitFor { runBlocking { queue.findById("q-1")!!.syncStatus } != "IN_FLIGHT" && runtime.getInt("last_version_code", 0) == 26 }
    }
}
