// The start command's host (README): starts the shop server's stand-in on this machine, points the
// app at it, launches SplashActivity under Robolectric as a device would, lets it run a few
// seconds (-Dwhicart.seconds, 5 by default), then prints what the screen shows and saves a
// screenshot to target/start-app.png. It is not one of the tests; `mvn test` leaves it out.
package com.zallatro.whicart.stubserver

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zallatro.whicart.views.activities.SplashActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = ShopServer().start().pointAppAtMe()
        println("[StartApp] shop server at ${server.apiUrl}")
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("whicart.seconds") ?: "5").toInt()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // follow the app into the next screen it opens, as the device would
            shadowOf(activity).nextStartedActivity?.let { activity = Robolectric.buildActivity(Class.forName(it.component!!.className)
                .asSubclass(Activity::class.java), it).setup().get() }
            Thread.sleep(50)
        }

        val windows = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        println("[StartApp] screen: ${activity.javaClass.simpleName}")
        windows.forEach { printTexts(it, "  ") }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEach { window ->
            canvas.save()
            canvas.translate((screen.width - window.width) / 2f, (screen.height - window.height) / 2f * if (window === screen) 0 else 1)
            window.draw(canvas)
            canvas.restore()
        }
        File("target/start-app.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[StartApp] screenshot: target/start-app.png")
        server.shutdown()
    }

    private fun printTexts(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("$indent${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it), indent) }
    }
}
