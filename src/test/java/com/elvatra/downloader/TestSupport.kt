package com.elvatra.downloader

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.elvatra.downloader.ui.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Shared steps of the tests: the app, its main looper, and the main screen as a returning user sees it. */
object TestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    fun idle(ms: Long = 0) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        else shadowOf(Looper.getMainLooper()).idle()
    }

    /** Marks the tutorial as seen and grants storage access, as after a first run. */
    fun returningUser() {
        app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putBoolean("isIntro", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Touches the screen at the middle of [view], through the activity's window. */
    fun touch(activity: Activity, view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val t = SystemClock.uptimeMillis()
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    private val started = ArrayList<ActivityController<*>>()

    /** Starts an activity as Android does; [closeStarted] ends it after the test. */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup().also { started.add(it) }

    /** Ends every activity the test started, so that none stays on the event bus for the next test. */
    fun closeStarted() {
        started.forEach { it.close() }
        started.clear()
    }

    fun startMain(): ActivityController<MainActivity> {
        returningUser()
        val controller = start(MainActivity::class.java)
        idle(500)
        return controller
    }

    /** Starts the activity that the app asked for last, if any. */
    fun followStarted(): Activity? {
        val intent = shadowOf(app).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return start(cls, intent).get()
    }
}
