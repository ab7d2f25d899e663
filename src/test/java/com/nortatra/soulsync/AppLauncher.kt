package com.nortatra.soulsync

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.util.concurrent.TimeUnit
import com.nortatra.soulsync.data.AccessManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app in its host, Robolectric, as Android would: SoulSyncApp, then MainActivity with
 * its splash and launch checks, then the main screen, whose picture goes to target/start-screen.png.
 * Not a test (the default test run leaves it out): `mvn test -Dtest=AppLauncher`, with
 * `-Dappsync.endpoint=… -Dappsync.key=… -Dappsync.licence=…` to use the servers in stubs/host.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The clock moves in steps while the launch checks' network threads run in real time.
        repeat(80) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        val view = activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val out = File("target/start-screen.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SoulSync started: tab ${AppRouter.tab}, access ${AccessManager.source}; screen in ${out.absolutePath}")
    }
}
