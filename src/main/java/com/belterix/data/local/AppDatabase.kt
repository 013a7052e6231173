/*
 * Declares the Room database over fourteen entity classes and exposes fourteen abstract DAO
 * getters, whose code Room generates. DatabaseProvider builds the single instance, and callers
 * reach every table through these getters.
 */
package com.belterix.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The version must equal the end of the newest migration registered in DatabaseProvider, here 21.
 * With exportSchema false, Room writes no schema JSON file at build time.
 */
@Database(
    entities = [
        CustomerEntity::class, VehicleEntity::class, PartEntity::class,
        RepairOrderEntity::class, RepairOrderItemEntity::class,
        InvoiceEntity::class, PaymentEntity::class, InventoryTransactionEntity::class,
        RepairOrderSyncEntity::class, InvoiceSyncEntity::class, PaymentSyncEntity::class, GenericSyncEntity::class,
        DeviceHealthOutboxEntity::class, VehicleEventOutboxEntity::class,
    ],
    version = 21, exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun customerDao(): CustomerDao
    abstract fun vehicleDao(): VehicleDao
    abstract fun partDao(): PartDao
    abstract fun repairOrderDao(): RepairOrderDao
    abstract fun repairOrderItemDao(): RepairOrderItemDao
    abstract fun invoiceDao(): InvoiceDao
    abstract fun paymentDao(): PaymentDao
    abstract fun inventoryTransactionDao(): InventoryTransactionDao
    abstract fun repairOrderSyncDao(): RepairOrderSyncDao
    abstract fun invoiceSyncDao(): InvoiceSyncDao
    abstract fun paymentSyncDao(): PaymentSyncDao
    abstract fun genericSyncDao(): GenericSyncDao
    abstract fun deviceHealthOutboxDao(): DeviceHealthOutboxDao
    abstract fun vehicleEventOutboxDao(): VehicleEventOutboxDao
}
