package com.belterix

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import com.belterix.stubs.FakeAndroidKeyStore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The program's start under Robolectric, which stands in for the device: registers the keystore
 * stand-in, points the app at the server (the setting belterix.api.baseUrl, this machine by
 * default), launches MainActivity and writes what it shows to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    init {
        FakeAndroidKeyStore.install()
        System.setProperty("belterix.api.baseUrl", System.getProperty("belterix.api.baseUrl", "http://localhost:8080/"))
    }

    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        File("target", "start.png").outputStream().use {
            activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("MainActivity started; its screen is in target/start.png")
    }
}
