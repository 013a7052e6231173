package com.belterix

import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.belterix.stub.server.Started
import com.belterix.stub.server.StubServer
import com.belterix.stubs.FakeAndroidKeyStore
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.belterix.auth.SessionStore
import com.belterix.data.local.DatabaseProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Tests that run the app against the server stand-in: each test gets a fresh stand-in on a free
 * port, the app's API setting pointed at it, the keystore stand-in, a test WorkManager and a
 * validated Wi-Fi network (Robolectric's shadows stand in for the device).
 */
abstract class ServerTest {
    lateinit var server: Started
    val app: BelteRixApplication get() = ApplicationProvider.getApplicationContext()

    companion object {
        /** Before the application starts, which opens the session store. */
        @BeforeClass @JvmStatic fun installKeyStore() = FakeAndroidKeyStore.install()
    }

    /**
     * Background work of an earlier test may fail against that test's stopped stand-in after it ended;
     * the Compose rule's coroutine test machinery would hand those failures to this test. Outermost rule.
     */
    @get:Rule(order = Int.MIN_VALUE) val forgetEarlierFailures = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val collector = Class.forName("kotlinx.coroutines.test.internal.ExceptionCollector")
                val lock = collector.getDeclaredField("lock").apply { isAccessible = true }.get(null)
                synchronized(lock) {
                    (collector.getDeclaredField("unprocessedExceptions").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
                }
                base.evaluate()
            }
        }
    }

    @Before fun startServer() {
        // The application's start-up queue recovery runs in the background; the test starts after it.
        waitFor { app.getSharedPreferences("belterix_runtime", Context.MODE_PRIVATE).getInt("last_version_code", 0) != 0 }
        // The database is a process-wide singleton; each Robolectric test has a new data folder.
        DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(DatabaseProvider, null)
        server = StubServer.start()
        System.setProperty("belterix.api.baseUrl", server.baseUrl)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // FileProvider caches its roots per process; each Robolectric test has a new data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** Calls the stand-in directly with the session's token, as another device would. */
    fun serverCall(method: String, path: String, json: String? = null): String {
        val request = Request.Builder().url(server.baseUrl + path)
            .header("Authorization", "Bearer ${SessionStore(app).accessToken}")
            .method(method, json?.toRequestBody("application/json".toMediaType()))
            .build()
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    @After fun stopServer() = server.stop()

    /** Runs the main looper until [done] holds, for work that the app does on other threads. */
    fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
