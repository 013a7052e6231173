/*
 * Builds one Room database for the process, stored as belterix.db, and registers the migrations
 * that carry an existing file from schema version 8 up to 21. get() creates the instance on its
 * first call and returns the same one afterwards; the migrations run when Room first opens the
 * file, not when get() returns. Room picks the chain of migrations by their start and end
 * versions, and after they run it checks each table against the entity definitions, so the SQL
 * here must leave columns that match those classes. No destructive fallback is set, so a file
 * below version 8 has no path and opening it fails.
 */
package com.belterix.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Process-wide Room database singleton. */
object DatabaseProvider {
    @Volatile private var instance: AppDatabase? = null

    /**
     * Double-checked locking: the first read skips the lock once the instance exists, and the
     * second read inside the lock stops two threads that both saw null from building two
     * databases.
     */
    fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
        // Uses the application context so the singleton keeps no caller's Activity or Service
        // alive. Room chains migrations by version number, so a file at version 15 runs only 15→16
        // through 20→21; a new schema version needs its migration registered here as well.
        instance ?: Room.databaseBuilder(
            context.applicationContext, AppDatabase::class.java, "belterix.db",
        )
            // Schema migrations, applied in order from v8 up to v21.
            .addMigrations(MIGRATION_8_9)
            .addMigrations(MIGRATION_9_10)
            .addMigrations(MIGRATION_10_11)
            .addMigrations(MIGRATION_11_12)
            .addMigrations(MIGRATION_12_13)
            .addMigrations(MIGRATION_13_14)
            .addMigrations(MIGRATION_14_15)
            .addMigrations(MIGRATION_15_16)
            .addMigrations(MIGRATION_16_17)
            .addMigrations(MIGRATION_17_18)
            .addMigrations(MIGRATION_18_19)
            .addMigrations(MIGRATION_19_20)
            .addMigrations(MIGRATION_20_21)
            .build()
            .also { instance = it }
    }
}

/**
 * Rebuilds invoices by copying: create invoices_new, copy the rows, drop the old table, then
 * rename. Any old column not named here is lost, and if the old table lacks one of these columns,
 * the INSERT fails and the upgrade throws.
 */
private val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS invoices_new (
                id TEXT NOT NULL PRIMARY KEY,
                repairOrderId TEXT,
                invoiceNumber TEXT,
                totalAmount TEXT NOT NULL,
                paidAmount TEXT NOT NULL,
                status TEXT NOT NULL,
                version INTEGER NOT NULL,
                dueDate INTEGER,
                updatedAt INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // Copies by column name, so each NOT NULL target column needs a non-null source value in
        // every row, or the insert fails.
        db.execSQL(
            """
            INSERT INTO invoices_new (
                id, repairOrderId, invoiceNumber, totalAmount, paidAmount, status, version, dueDate, updatedAt
            )
            SELECT
                id, repairOrderId, invoiceNumber, totalAmount, paidAmount, status, version, dueDate, updatedAt
            FROM invoices
            """.trimIndent()
        )
        // The old table must go before the rename, because the name invoices stays taken until
        // then.
        db.execSQL("DROP TABLE invoices")
        db.execSQL("ALTER TABLE invoices_new RENAME TO invoices")
    }
}

/**
 * Same rebuild as MIGRATION_8_9, for parts; minimumStock, isActive and currentStock must be
 * non-null in every old row for the copy to succeed.
 */
private val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS parts_new (
                id TEXT NOT NULL PRIMARY KEY,
                name TEXT NOT NULL,
                sku TEXT,
                barcode TEXT,
                unitCost TEXT,
                unitPrice TEXT NOT NULL,
                minimumStock INTEGER NOT NULL,
                isActive INTEGER NOT NULL,
                currentStock INTEGER NOT NULL,
                avgCost TEXT,
                updatedAt INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            INSERT INTO parts_new (
                id, name, sku, barcode, unitCost, unitPrice, minimumStock, isActive, currentStock, avgCost, updatedAt
            )
            SELECT
                id, name, sku, barcode, unitCost, unitPrice, minimumStock, isActive, currentStock, avgCost, updatedAt
            FROM parts
            """.trimIndent()
        )
        db.execSQL("DROP TABLE parts")
        db.execSQL("ALTER TABLE parts_new RENAME TO parts")
    }
}

/**
 * Same rebuild, for vehicles; customerId, year, vin and plateNumber stay nullable, while make and
 * model must be non-null in every old row.
 */
private val MIGRATION_10_11 = object : Migration(10, 11) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS vehicles_new (
                id TEXT NOT NULL PRIMARY KEY,
                customerId TEXT,
                make TEXT NOT NULL,
                model TEXT NOT NULL,
                year INTEGER,
                vin TEXT,
                plateNumber TEXT,
                version INTEGER NOT NULL,
                updatedAt INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            INSERT INTO vehicles_new (
                id, customerId, make, model, year, vin, plateNumber, version, updatedAt
            )
            SELECT
                id, customerId, make, model, year, vin, plateNumber, version, updatedAt
            FROM vehicles
            """.trimIndent()
        )
        db.execSQL("DROP TABLE vehicles")
        db.execSQL("ALTER TABLE vehicles_new RENAME TO vehicles")
    }
}

/**
 * Adds a nullable column, so existing invoices get NULL.
 */
private val MIGRATION_11_12 = object : Migration(11, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE invoices ADD COLUMN vehicleId TEXT")
    }
}

/**
 * SQLite lets ALTER TABLE add a NOT NULL column only with a default, and that default fills every
 * existing row, so every sync row starts with retryCount 0.
 */
private val MIGRATION_12_13 = object : Migration(12, 13) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE invoice_sync_records ADD COLUMN retryCount INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE payment_sync_records ADD COLUMN retryCount INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE repair_order_sync_records ADD COLUMN retryCount INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE generic_sync_records ADD COLUMN retryCount INTEGER NOT NULL DEFAULT 0")
    }
}

/**
 * Repairs the four sync tables in the same passes, table by table. Each table must already have
 * syncStatus, retryCount, lastErrorCode and updatedAt columns.
 */
private val MIGRATION_13_14 = object : Migration(13, 14) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Any row whose status is NULL or outside the six listed values becomes FAILED with its
        // retries reset. updatedAt is set in milliseconds: strftime('%s','now') gives whole
        // seconds as text, and the CAST makes that an integer, so 12 seconds becomes 12000.
        db.execSQL(
            """
            UPDATE invoice_sync_records
            SET syncStatus = 'FAILED',
                retryCount = 0,
                lastErrorCode = 'RECOVERED_INVALID_STATE',
                updatedAt = (CAST(strftime('%s','now') AS INTEGER) * 1000)
            WHERE syncStatus IS NULL
               OR syncStatus NOT IN ('PENDING','IN_FLIGHT','SYNCED','CONFLICT','FAILED','DEAD')
            """.trimIndent()
        )
        db.execSQL(
            """
            UPDATE payment_sync_records
            SET syncStatus = 'FAILED',
                retryCount = 0,
                lastErrorCode = 'RECOVERED_INVALID_STATE',
                updatedAt = (CAST(strftime('%s','now') AS INTEGER) * 1000)
            WHERE syncStatus IS NULL
               OR syncStatus NOT IN ('PENDING','IN_FLIGHT','SYNCED','CONFLICT','FAILED','DEAD')
            """.trimIndent()
        )
        db.execSQL(
            """
            UPDATE repair_order_sync_records
            SET syncStatus = 'FAILED',
                retryCount = 0,
                lastErrorCode = 'RECOVERED_INVALID_STATE',
                updatedAt = (CAST(strftime('%s','now') AS INTEGER) * 1000)
            WHERE syncStatus IS NULL
               OR syncStatus NOT IN ('PENDING','IN_FLIGHT','SYNCED','CONFLICT','FAILED','DEAD')
            """.trimIndent()
        )
        db.execSQL(
            """
            UPDATE generic_sync_records
            SET syncStatus = 'FAILED',
                retryCount = 0,
                lastErrorCode = 'RECOVERED_INVALID_STATE',
                updatedAt = (CAST(strftime('%s','now') AS INTEGER) * 1000)
            WHERE syncStatus IS NULL
               OR syncStatus NOT IN ('PENDING','IN_FLIGHT','SYNCED','CONFLICT','FAILED','DEAD')
            """.trimIndent()
        )

        // Rows still IN_FLIGHT become FAILED with their own error code. IN_FLIGHT is one of the
        // six allowed values, so the first passes never touched these rows and the two error codes
        // never overlap.
        db.execSQL(
            """
            UPDATE invoice_sync_records
            SET syncStatus = 'FAILED',
                retryCount = 0,
                lastErrorCode = 'RECOVERED_STARTUP_IN_FLIGHT',
                updatedAt = (CAST(strftime('%s','now') AS INTEGER) * 1000)
            WHERE syncStatus = 'IN_FLIGHT'
            """.trimIndent()
        )
        db.execSQL(
            """
            UPDATE payment_sync_records
            SET syncStatus = 'FAILED',
                retryCount = 0,
                lastErrorCode = 'RECOVERED_STARTUP_IN_FLIGHT',
                updatedAt = (CAST(strftime('%s','now') AS INTEGER) * 1000)
            WHERE syncStatus = 'IN_FLIGHT'
            """.trimIndent()
        )
        db.execSQL(
            """
            UPDATE repair_order_sync_records
            SET syncStatus = 'FAILED',
                retryCount = 0,
                lastErrorCode = 'RECOVERED_STARTUP_IN_FLIGHT',
                updatedAt = (CAST(strftime('%s','now') AS INTEGER) * 1000)
            WHERE syncStatus = 'IN_FLIGHT'
            """.trimIndent()
        )
        db.execSQL(
            """
            UPDATE generic_sync_records
            SET syncStatus = 'FAILED',
                retryCount = 0,
                lastErrorCode = 'RECOVERED_STARTUP_IN_FLIGHT',
                updatedAt = (CAST(strftime('%s','now') AS INTEGER) * 1000)
            WHERE syncStatus = 'IN_FLIGHT'
            """.trimIndent()
        )

        // Clears negative counts in rows the earlier passes left alone; for example, a PENDING row
        // with retryCount -3 becomes 0.
        db.execSQL("UPDATE invoice_sync_records SET retryCount = 0 WHERE retryCount < 0")
        db.execSQL("UPDATE payment_sync_records SET retryCount = 0 WHERE retryCount < 0")
        db.execSQL("UPDATE repair_order_sync_records SET retryCount = 0 WHERE retryCount < 0")
        db.execSQL("UPDATE generic_sync_records SET retryCount = 0 WHERE retryCount < 0")

        // Only generic_sync_records is pruned. SQLite's one-argument TRIM strips only spaces, so a
        // payload of NULL, '' or '   ' is deleted, while one holding just a tab is kept.
        db.execSQL("DELETE FROM generic_sync_records WHERE payload IS NULL OR TRIM(payload) = ''")
    }
}

/**
 * Every added column is nullable, so existing repair orders and invoice sync rows get NULL in
 * each.
 */
private val MIGRATION_14_15 = object : Migration(14, 15) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // CHECK-IN FIELDS
        db.execSQL("ALTER TABLE repair_orders ADD COLUMN checkInBodyCondition TEXT")
        db.execSQL("ALTER TABLE repair_orders ADD COLUMN checkInColor TEXT")
        db.execSQL("ALTER TABLE repair_orders ADD COLUMN checkInNotes TEXT")

        // INVOICE SYNC FIELDS
        db.execSQL("ALTER TABLE invoice_sync_records ADD COLUMN amount REAL")
    }
}

/**
 * Creates the outbox table empty, with no rows copied. createdAt and updatedAt have no default, so
 * every insert must supply them, while syncStatus and retryCount fall back to 'PENDING' and 0.
 */
private val MIGRATION_15_16 = object : Migration(15, 16) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS vehicle_event_outbox (
                id TEXT NOT NULL PRIMARY KEY,
                vehicleId TEXT NOT NULL,
                eventType TEXT NOT NULL,
                sourceType TEXT,
                sourceEntityId TEXT,
                payload TEXT NOT NULL,
                syncStatus TEXT NOT NULL DEFAULT 'PENDING',
                retryCount INTEGER NOT NULL DEFAULT 0,
                lastErrorCode TEXT,
                createdAt INTEGER NOT NULL,
                updatedAt INTEGER NOT NULL
            )
            """.trimIndent()
        )
    }
}

/**
 * Adds four NOT NULL columns whose defaults fill existing rows; these ADDs must run before the
 * UPDATEs that read the new columns.
 */
private val MIGRATION_16_17 = object : Migration(16, 17) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE vehicle_event_outbox ADD COLUMN source TEXT NOT NULL DEFAULT 'ANDROID'")
        db.execSQL("ALTER TABLE vehicle_event_outbox ADD COLUMN schemaVersion INTEGER NOT NULL DEFAULT 1")
        db.execSQL("ALTER TABLE vehicle_event_outbox ADD COLUMN sequence INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE vehicle_event_outbox ADD COLUMN nextAttemptAt INTEGER NOT NULL DEFAULT 0")
        // Rows that got sequence 0 from the default take their createdAt instead, so ordering by
        // sequence follows creation time; a row created at 5000 gets sequence 5000 and
        // nextAttemptAt 5000.
        db.execSQL("UPDATE vehicle_event_outbox SET sequence = createdAt WHERE sequence = 0")
        db.execSQL("UPDATE vehicle_event_outbox SET nextAttemptAt = createdAt WHERE nextAttemptAt = 0")
    }
}

/**
 * Creates device_health_outbox. deviceId, clientEventId, eventType, status, createdAt and
 * updatedAt have no default, so every insert must set them.
 */
private val MIGRATION_17_18 = object : Migration(17, 18) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS device_health_outbox (
                id TEXT NOT NULL PRIMARY KEY,
                vehicleId TEXT,
                deviceId TEXT NOT NULL,
                clientEventId TEXT NOT NULL,
                eventType TEXT NOT NULL,
                businessImpact TEXT NOT NULL DEFAULT 'OPERATIONAL',
                sourceType TEXT,
                sourceEntityId TEXT,
                status TEXT NOT NULL,
                retryCount INTEGER NOT NULL DEFAULT 0,
                lastErrorCode TEXT,
                source TEXT NOT NULL DEFAULT 'ANDROID',
                payload TEXT,
                syncStatus TEXT NOT NULL DEFAULT 'PENDING',
                nextAttemptAt INTEGER NOT NULL DEFAULT 0,
                createdAt INTEGER NOT NULL,
                updatedAt INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // Changes only rows present when this runs, which means rows of a table already existing
        // under this name, since CREATE TABLE IF NOT EXISTS leaves such a table as it was. The <=
        // 0 test also moves negative values to createdAt.
        db.execSQL("UPDATE device_health_outbox SET nextAttemptAt = createdAt WHERE nextAttemptAt <= 0")
    }
}

private val MIGRATION_18_19 = object : Migration(18, 19) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Nullable column, so existing repair order items get NULL.
        db.execSQL("ALTER TABLE repair_order_items ADD COLUMN linkedIssueId TEXT")
    }
}

private val MIGRATION_19_20 = object : Migration(19, 20) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Stored as nullable text, so existing repair orders get NULL.
        db.execSQL("ALTER TABLE repair_orders ADD COLUMN diagnosisIssuesJson TEXT")
    }
}

/**
 * The two repair order columns are nullable. Every new invoice column except terms is NOT NULL
 * with a default that fills existing invoices: amounts and rates '0', discountType 'FIXED',
 * pricingMode 'NO_VAT', taxType 'NONE', taxName 'VAT'. No UPDATE derives subtotal from
 * totalAmount, so older invoices keep subtotal '0'.
 */
private val MIGRATION_20_21 = object : Migration(20, 21) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE repair_orders ADD COLUMN sourceEstimateId TEXT")
        db.execSQL("ALTER TABLE repair_orders ADD COLUMN sourceEstimateNumber TEXT")
        // Money and rate values are stored as TEXT, like totalAmount and paidAmount, so their
        // defaults are the string '0' rather than a number.
        db.execSQL("ALTER TABLE invoices ADD COLUMN subtotal TEXT NOT NULL DEFAULT '0'")
        db.execSQL("ALTER TABLE invoices ADD COLUMN discountType TEXT NOT NULL DEFAULT 'FIXED'")
        db.execSQL("ALTER TABLE invoices ADD COLUMN discountRate TEXT NOT NULL DEFAULT '0'")
        db.execSQL("ALTER TABLE invoices ADD COLUMN discountAmount TEXT NOT NULL DEFAULT '0'")
        db.execSQL("ALTER TABLE invoices ADD COLUMN pricingMode TEXT NOT NULL DEFAULT 'NO_VAT'")
        db.execSQL("ALTER TABLE invoices ADD COLUMN taxType TEXT NOT NULL DEFAULT 'NONE'")
        db.execSQL("ALTER TABLE invoices ADD COLUMN taxName TEXT NOT NULL DEFAULT 'VAT'")
        db.execSQL("ALTER TABLE invoices ADD COLUMN taxRate TEXT NOT NULL DEFAULT '0'")
        db.execSQL("ALTER TABLE invoices ADD COLUMN taxFixedAmount TEXT NOT NULL DEFAULT '0'")
        db.execSQL("ALTER TABLE invoices ADD COLUMN taxAmount TEXT NOT NULL DEFAULT '0'")
        db.execSQL("ALTER TABLE invoices ADD COLUMN roundingAdjustment TEXT NOT NULL DEFAULT '0'")
        db.execSQL("ALTER TABLE invoices ADD COLUMN terms TEXT")
    }
}
