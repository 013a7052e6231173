package com.belterix.data.local

import android.content.Context
import androidx.room.Room

/** Process-wide Room database singleton. */
object DatabaseProvider {
    @Volatile private var instance: AppDatabase? = null

    /**
     * Double-checked locking: the second null check inside synchronized stops two threads building
     * two databases.
     */
    fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
        // Using the application context keeps the singleton from holding an Activity. Room throws
        // when no migration path is registered from the on-device version.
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
