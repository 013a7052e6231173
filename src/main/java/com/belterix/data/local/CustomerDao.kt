/*
 * Suspend queries on the customer table, keyed by its string id column.
 */
package com.belterix.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CustomerDao {
    /**
     * Sorts by name with SQLite's default BINARY collation, so uppercase names sort before
     * lowercase ones.
     */
    @Query("SELECT * FROM customer ORDER BY name") suspend fun list(): List<CustomerEntity>
    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM customer WHERE id = :id") suspend fun findById(id: String): CustomerEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(customer: CustomerEntity)
    /**
     * An unknown id deletes nothing and does not throw.
     */
    @Query("DELETE FROM customer WHERE id = :id") suspend fun deleteById(id: String)
    @Query("SELECT COUNT(*) FROM customer") suspend fun count(): Int
    /** Removes every customer row. */
    @Query("DELETE FROM customer") suspend fun clearAll()
}
