/*
 * Covers the start and settings flows under Robolectric: first and later launches through
 * SplashActivity and the tutorial, the settings rows, the back key on the main screen, the storage
 * permission panel, the full-screen ad activity and the offer check at start. Each test drives
 * real activities through TestSupport, which records them so the @After step can close them.
 * Results are read from started intents, the latest dialog, toasts, shared preferences and logs.
 * The settings screen ignores a tap that comes within a second of the last one, so steps there
 * advance the looper before tapping.
 */
package com.elvatra.downloader

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.elvatra.downloader.TestSupport.app
import com.elvatra.downloader.TestSupport.idle
import com.elvatra.downloader.entities.History
import com.elvatra.downloader.ui.activities.AdFullScreenActivity
import com.elvatra.downloader.ui.activities.MainActivity
import com.elvatra.downloader.ui.activities.SettingActivity
import com.elvatra.downloader.ui.activities.SplashActivity
import com.elvatra.downloader.ui.activities.TipActivity
import com.willy.ratingbar.ScaleRatingBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import unnamed.HistoryDao
import unnamed.TabPagerAdapter

@RunWith(RobolectricTestRunner::class)
class StartSettingsTest {
    /**
     * Runs even after a failed assertion, so no activity carries over into the next test.
     */
    @After
    fun stop() = TestSupport.closeStarted()

    /**
     * Clicks, then drains the looper without moving the clock, so any time-gated tap logic sees no
     * time pass.
     */
    private fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Each call takes the next queued intent off the application, so reading one consumes it.
     */
    private fun nextIntent(): Intent? = shadowOf(app).nextStartedActivity

    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    /** Taps the rating bar of the latest dialog on the given star (1-5), as a finger would. */
    private fun rate(stars: Int) {
        val bar = dialogView(R.id.simpleRatingBar) as ScaleRatingBar
        // Aims at the middle of the chosen star; for example, 4 stars on a 500 px bar gives x =
        // 500 * 3.5 / 5 = 350.
        val x = bar.width * (stars - 0.5f) / 5
        val now = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1f, 0))
        dialogView(R.id.ripRateNow).performClick()
        idle()
    }

    @Test
    fun firstStartRunsTutorialToMainAndLaterStartsGoStraightToMain() {
        // Storage is granted up front, but unlike startMain the tutorial flag is left unset, so
        // this is a first run.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = TestSupport.start(SplashActivity::class.java).get()
        idle(1000)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.btnStart).visibility)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.btnPriPo).visibility)
        tap(splash, R.id.btnPriPo)
        val policy = nextIntent()!!
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals(app.getString(R.string.privacy_url), policy.dataString)
        idle(1000)
        tap(splash, R.id.btnStart)
        assertTrue(splash.isFinishing)

        val tip = TestSupport.followStarted() as TipActivity
        val pager = tip.findViewById<ViewPager>(R.id.vpTip)
        // Three tutorial pages: two Next taps move to indexes 1 and 2, and the third tap leaves.
        assertEquals(3, pager.adapter!!.count)
        for (page in 1..2) {
            tap(tip, R.id.btnTipNext)
            assertEquals(page, pager.currentItem)
        }
        val lastPage = (pager.adapter as TabPagerAdapter).getItem(2).requireView()
        assertEquals(app.getString(R.string.title_tip3), lastPage.findViewById<TextView>(R.id.txtTip).text.toString())
        assertEquals(app.getString(R.string.tip_done), tip.findViewById<TextView>(R.id.btnTipNext).text.toString())
        // Nothing has been started while paging through the tutorial.
        assertNull(nextIntent())
        tap(tip, R.id.btnTipNext)
        assertTrue(tip.isFinishing)
        assertTrue(TestSupport.followStarted() is MainActivity)

        // Nothing is reset between the runs, so what the first run stored is what makes this start
        // skip the tutorial.
        val again = TestSupport.start(SplashActivity::class.java).get()
        idle()
        assertEquals(MainActivity::class.java.name, nextIntent()!!.component!!.className)
        // Only one intent was queued, so the splash opened MainActivity and nothing else.
        assertNull(nextIntent())
        assertTrue(again.isFinishing)
        // INVISIBLE, not GONE: on a later start the button keeps its space but is not shown.
        assertEquals(View.INVISIBLE, again.findViewById<View>(R.id.btnStart).visibility)
    }

    @Test
    fun settingsAboutPolicyShareRateFeedbackClearAndWifiOnly() {
        val main = TestSupport.startMain().get()
        tap(main, R.id.navSetting)
        var settings = TestSupport.followStarted() as SettingActivity
        idle(1000)

        tap(settings, R.id.llAbout)
        assertEquals(app.getString(R.string.about_Version) + " 1.0", (dialogView(R.id.txtVersion) as TextView).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        tap(settings, R.id.policy)
        assertNull(nextIntent()) // within a second of the last tap: ignored
        idle(1000)
        tap(settings, R.id.policy)
        assertEquals(app.getString(R.string.privacy_url), nextIntent()!!.dataString)
        idle(1000)
        tap(settings, R.id.shareFriends)
        // shareFriends starts a chooser, and the text to share sits inside its EXTRA_INTENT.
        val shared = nextIntent()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://play.google.com/store/apps/details?id=com.elvatra.downloader", shared.getStringExtra(Intent.EXTRA_TEXT))

        idle(1000)
        tap(settings, R.id.llRateStar)
        // Four stars open the store page and close the rating dialog.
        rate(4)
        assertEquals("https://play.google.com/store/apps/details?id=com.elvatra.downloader", nextIntent()!!.dataString)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        idle(1000)
        tap(settings, R.id.llRateStar)
        val rateDialog = ShadowDialog.getLatestDialog()
        // Three stars open no page; the rating dialog closes and a feedback dialog becomes the
        // latest one.
        rate(3)
        assertNull(nextIntent())
        assertFalse(rateDialog.isShowing)
        (dialogView(R.id.edtFeedback) as EditText).setText("too slow")
        dialogView(R.id.btnFeedback).performClick()
        // Feedback lands in the "feedback" preferences, with the star count under "rating" and the
        // typed text under "text".
        val feedback = app.getSharedPreferences("feedback", Context.MODE_PRIVATE)
        assertEquals(3, feedback.getInt("rating", 0))
        assertEquals("too slow", feedback.getString("text", null))
        assertEquals(app.getString(R.string.feed_back_thank), ShadowToast.getTextOfLatestToast())

        // One history row and one cookie give the clear rows something to remove.
        HistoryDao(app).insertHistory(History("Example", "", "https://example.com/", "example.com"))
        CookieManager.getInstance().setCookie("https://example.com/", "k=v")
        for (row in listOf(R.id.clearHistory, R.id.clearCache, R.id.clearCookies)) {
            // Reset each round, so the check after the cache row sees that row's own toast and not
            // an earlier one.
            ShadowToast.reset()
            tap(settings, row)
            dialogView(R.id.txtYest).performClick()
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            if (row == R.id.clearCache) assertEquals(app.getString(R.string.clear_success), ShadowToast.getTextOfLatestToast())
        }
        assertTrue(HistoryDao(app).allHistory.isEmpty())
        assertFalse(CookieManager.getInstance().hasCookies())

        assertFalse(settings.findViewById<Switch>(R.id.swWifi).isChecked)
        tap(settings, R.id.llDownloadWifi)
        // A fresh SettingActivity reads the switch again, which shows the choice was stored and
        // not only drawn.
        settings = TestSupport.start(SettingActivity::class.java).get()
        assertTrue(settings.findViewById<Switch>(R.id.swWifi).isChecked)
    }

    @Test
    fun backOnHomeGridShowsRateDialogOrExitsOnceRated() {
        val main = TestSupport.startMain().get()
        // With no rating on record, back shows the rate dialog instead of leaving.
        main.onBackPressed()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(main.isFinishing)
        dialogView(R.id.txtCloseRate).performClick()
        assertTrue(main.isFinishing)

        // Storing "rate" under isIntro in the "rate" file is what this test uses to mark the app
        // as rated.
        app.getSharedPreferences("rate", Context.MODE_PRIVATE).edit().putString("isIntro", "rate").commit()
        val rated = TestSupport.startMain().get()
        // Dialog count before the presses, used at the end to show that back opens no dialog once
        // rated.
        val dialogs = ShadowDialog.getShownDialogs().size
        rated.onBackPressed()
        assertEquals(app.getString(R.string.Please_click_BACK), ShadowToast.getTextOfLatestToast())
        // After 1.6 s the earlier press no longer counts. The next press acts as a first press
        // again, and only the one after it, with no time passing, finishes.
        idle(1600)
        rated.onBackPressed()
        assertFalse(rated.isFinishing)
        rated.onBackPressed()
        assertTrue(rated.isFinishing)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun storagePermissionPanelAsksAgainThenLeadsToAppSettings() {
        // The tutorial is marked seen but storage is not granted, so MainActivity shows the
        // permission panel and asks on start.
        app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putBoolean("isIntro", true).commit()
        val main = TestSupport.start(MainActivity::class.java).get()
        idle(600)
        val perm = Manifest.permission.WRITE_EXTERNAL_STORAGE
        val panel = main.findViewById<View>(R.id.rcPremission)
        val button = main.findViewById<TextView>(R.id.btnCheckPer)
        assertEquals(View.VISIBLE, panel.visibility)
        // The request object is kept so the retry can be compared by identity.
        val first = shadowOf(main).lastRequestedPermission
        assertEquals(perm, first.requestedPermissions.single())

        // With the rationale flag on, a denial is retryable: the button reads allow and a tap asks
        // again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(perm, true)
        main.onRequestPermissionsResult(100, arrayOf(perm), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.allow), button.text.toString())
        tap(main, R.id.btnCheckPer)
        // A different request object, not equal contents, shows that a second request was made.
        assertTrue(first !== shadowOf(main).lastRequestedPermission)

        // Rationale off after a denial is Android's sign that asking again won't show the dialog,
        // so the button switches to opening the app's system settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(perm, false)
        main.onRequestPermissionsResult(100, arrayOf(perm), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.goToSetting), button.text.toString())
        idle(600)
        // Drops the intents queued so far, so nextIntent() returns the settings intent.
        shadowOf(app).clearNextStartedActivities()
        tap(main, R.id.btnCheckPer)
        val settings = nextIntent()!!
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:com.elvatra.downloader", settings.dataString)

        shadowOf(app).grantPermissions(perm)
        main.onRequestPermissionsResult(100, arrayOf(perm), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun adButtonOpensTriggerFlowThatReportsNoAdAndStartFlowCountsDown() {
        val main = TestSupport.startMain().get()
        // ltAppAds opens the full-screen ad flow with no extras; with no ad to show, it toasts and
        // finishes at once.
        tap(main, R.id.ltAppAds)
        val trigger = TestSupport.followStarted() as AdFullScreenActivity
        idle()
        assertEquals(app.getString(R.string.no_trigger), ShadowToast.getTextOfLatestToast())
        assertTrue(trigger.isFinishing)

        // The key_ad extra "ad_start" selects the start flow, which counts down before the close
        // control appears.
        val intent = Intent(app, AdFullScreenActivity::class.java).putExtra("key_ad", "ad_start")
        val start = TestSupport.start(AdFullScreenActivity::class.java, intent).get()
        val close = start.findViewById<View>(R.id.rcCloseAds)
        // At 5 s the close panel is still hidden and a tap does not finish. After 1.1 s more, 6.1
        // s in all, it shows, so the countdown ends between those two times.
        idle(5000)
        assertEquals(View.GONE, close.visibility)
        tap(start, R.id.imgCloseAds)
        assertFalse(start.isFinishing)
        idle(1100)
        assertEquals(View.VISIBLE, close.visibility)
        assertEquals(View.GONE, start.findViewById<View>(R.id.txtTimeAds).visibility)
        tap(start, R.id.imgCloseAds)
        assertTrue(start.isFinishing)
    }

    @Test
    fun offerAtStartIsAskedForAndMainScreenGoesOn() {
        val main = TestSupport.startMain().get()
        // Exactly one line logged under the OfferDialog tag marks the single request for an offer;
        // with no dialog shown, the main screen carries on.
        assertEquals(1, ShadowLog.getLogsForTag("OfferDialog").size)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertFalse(main.isFinishing)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.rcViewApp).visibility)
    }
}
