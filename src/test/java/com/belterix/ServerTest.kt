package com.belterix

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.belterix.stub.server.Started
import com.belterix.stub.server.StubServer
import com.belterix.stubs.FakeAndroidKeyStore
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.shadows.ShadowLooper

/**
 * Tests that run the app against the server stand-in: each test gets a fresh stand-in on a free
 * port, the app's API setting pointed at it, the keystore stand-in and a test WorkManager.
 */
abstract class ServerTest {
    lateinit var server: Started
    val app: BelteRixApplication get() = ApplicationProvider.getApplicationContext()

    companion object {
        /** Before the application starts, which opens the session store. */
        @BeforeClass @JvmStatic fun installKeyStore() = FakeAndroidKeyStore.install()
    }

    @Before fun startServer() {
        server = StubServer.start()
        System.setProperty("belterix.api.baseUrl", server.baseUrl)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After fun stopServer() = server.stop()

    /** Runs the main looper until [done] holds, for work that the app does on other threads. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
