/*
 * The single test walks a fixed list of taps and builds each activity the app asks for from its
 * intent. Along the way, show() renders every screen reached into a numbered PNG and records its
 * name, and the last name must be MainActivity.
 */
package com.elvatra.downloader

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the app as Android does (MainApp, then the launcher activity SplashActivity) under
 * Robolectric, taps on as a first-time user would (Start, then Next through the tutorial), and
 * prints each screen it reaches, saving a PNG of it under target/screens/.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val screens = ArrayList<String>()

    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(
            Class.forName("com.elvatra.downloader.ui.activities.SplashActivity") as Class<Activity>
        ).setup().get()
        show(activity)
        val taps = listOf(R.id.btnStart, R.id.btnTipNext, R.id.btnTipNext, R.id.btnTipNext)
        for (tap in taps) {
            // A missing or hidden button is skipped instead of failing, so the walk always runs
            // through the whole tap list.
            activity.findViewById<View>(tap)?.takeIf { it.visibility == View.VISIBLE }?.performClick()
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            // Earlier activities are left open; the walk just moves on to the one the app asked
            // for last.
            if (next != null) {
                activity = Robolectric.buildActivity(
                    Class.forName(next.component!!.className) as Class<Activity>, next
                ).setup().get()
            }
            show(activity)
        }
        assertEquals("MainActivity", screens.last())
    }

    private fun show(activity: Activity) {
        // Two seconds of looper time let delayed posts and animations settle before the screen is
        // drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val name = activity.javaClass.simpleName
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from rejecting a zero size when the window has no
        // measured bounds.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Files are numbered by order, so the first screen saves as 01_SplashActivity.png,
        // relative to the working directory.
        val file = File("target/screens/%02d_%s.png".format(screens.size + 1, name))
        file.parentFile!!.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        screens.add(name)
        println("Screen ${screens.size}: $name -> ${file.path}")
    }
}
