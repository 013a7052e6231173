/*
 * Suspend Room access to invoice_payments, offering only a row count, a replacing insert and a
 * full clear.
 */
package com.belterix.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PaymentDao {
    @Query("SELECT COUNT(*) FROM invoice_payments")
    suspend fun count(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(payment: PaymentEntity)

    /**
     * Deletes every payment row.
     */
    @Query("DELETE FROM invoice_payments")
    suspend fun clearAll()
}
