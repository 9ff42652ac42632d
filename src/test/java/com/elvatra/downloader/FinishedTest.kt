/*
 * Drives the Finished page and the video player with real files on disk. video() writes files into
 * VideoDownload and registers their media metadata by path, and openFinished() reaches the page
 * through the bottom navigation. shown() then waits for the background scan before reading each
 * row's duration text. The first test covers order, skipped files, the ad cell, the details
 * dialog, sharing through a content URI and deleting; the second covers what a tap hands to
 * PlayVideoActivity.
 */
package com.elvatra.downloader

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elvatra.downloader.entities.DetailVideo
import com.elvatra.downloader.ui.activities.MainActivity
import com.elvatra.downloader.ui.activities.PlayVideoActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import unnamed.ShimmerFinishEvent
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Jobs 12 and 13: the Finished page (page 2 of MainActivity's pager) and PlayVideoActivity. */
@RunWith(RobolectricTestRunner::class)
class FinishedTest {
    /**
     * Folder on external storage that the page is expected to list; video() creates it on demand.
     */
    private val dir = File(Environment.getExternalStorageDirectory(), "VideoDownload")

    /** Writes a file into VideoDownload/ and, when [durationMs] is given, registers what the media framework reports for it. */
    private fun video(name: String, bytes: Int, modified: Long, durationMs: Long? = null): File {
        dir.mkdirs()
        val file = File(dir, name)
        // The content is only filler, but the length matters: a zero-length file is expected to be
        // left out, and the details dialog reports the size.
        file.writeBytes(ByteArray(bytes) { it.toByte() })
        // The modified time sets the order on the page: larger values are listed first.
        file.setLastModified(modified)
        // Without registered metadata the retriever has nothing for this path, and the page is
        // expected to treat the file as unreadable and skip it.
        if (durationMs != null) readable(file, durationMs)
        return file
    }

    /**
     * Registers five keys against the file's path string, so the app must open the file by that
     * same path; the bitrate 1024000 is expected back as "1000 kbps", divided by 1024.
     */
    private fun readable(file: File, durationMs: Long) {
        for ((key, value) in mapOf(
            MediaMetadataRetriever.METADATA_KEY_BITRATE to "1024000",
            MediaMetadataRetriever.METADATA_KEY_DURATION to "$durationMs",
            MediaMetadataRetriever.METADATA_KEY_MIMETYPE to "video/mp4",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "1280",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "720",
        )) ShadowMediaMetadataRetriever.addMetadata(file.path, key, value)
    }

    /** Opens the Finished page from the bottom navigation, as a user does. */
    private fun openFinished(activity: MainActivity): View {
        activity.findViewById<View>(R.id.navView).findViewById<View>(R.id.navFinished).performClick()
        TestSupport.idle(100)
        return activity.findViewById(R.id.rcVideo)
    }

    /** Waits (bounded) for the scan running on AsyncTask's pool, then returns the durations shown, null for the ad cell. */
    private fun shown(page: View, count: Int): List<String?> {
        val list = page as RecyclerView
        val swipe = page.rootView.findViewById<SwipeRefreshLayout>(R.id.swRefresh)
        // The scan runs on another thread, so idling the looper alone is not enough. Each round
        // also sleeps, for up to 500 rounds of about 30 ms, and the loop stops once refreshing has
        // ended and the row count matches.
        for (i in 0 until 500) {
            TestSupport.idle(20)
            if (!swipe.isRefreshing && (list.adapter?.itemCount ?: 0) == count) break
            Thread.sleep(10)
        }
        TestSupport.idle(100)
        // Asserting after the loop turns a timeout into a clear count mismatch instead of a hang.
        assertEquals(count, list.adapter?.itemCount ?: 0)
        return (0 until count).map {
            // A row without a txtTabTime view gives null, which is how the ad cell shows up in the
            // returned list.
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.txtTabTime)?.text?.toString()
        }
    }

    /** Drags the page down from its top, as a finger pulls to refresh. */
    private fun pullToRefresh(page: View) {
        val swipe = page.rootView.findViewById<SwipeRefreshLayout>(R.id.swRefresh)
        val t = SystemClock.uptimeMillis()
        // Twenty moves of 20 px take the finger from y 10 to 410 over 220 ms, starting at the top
        // of the list so the layout reads it as a pull.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 10f, 0))
        for (i in 1..20) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50f, 10f + i * 20, 0))
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 50f, 410f, 0))
        TestSupport.idle(300)
        // The spinner's settle animation ends the pull; Robolectric runs it but never calls the
        // view's own onAnimationEnd, which is where SwipeRefreshLayout starts the refresh.
        ReflectionHelpers.callInstanceMethod<Unit>(swipe.getChildAt(1), "onAnimationEnd")
    }

    /** Taps the item's menu button and then the menu entry at [entry] (0 details, 1 delete, 2 share). */
    private fun menu(page: View, position: Int, entry: Int) {
        val item = (page as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
        item.findViewById<View>(R.id.imgDetail).performClick()
        // MaterialPopupMenu.show gives each item the menu's size at the moment it is added as its
        // id, so ids run 0, 1, 2 in the order added and entry picks the item by position.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(entry, 0)
        TestSupport.idle()
    }

    /**
     * Runs even after a failed assertion, so a failing test still closes its activities.
     */
    @After
    fun stop() = TestSupport.closeStarted()

    @Test
    fun finishedPageListsNewestFirstSkipsUnreadableAndOffersDetailsShareAndDelete() {
        // Only old and mid are expected to show: unread has no metadata, empty has zero bytes, and
        // nodot has no extension even though it is the newest.
        val old = video("old.mp4", 5000, 1_600_000_000_000, 65_000)
        video("mid.mp4", 5000, 1_650_000_000_000, 125_000)
        video("unread.mp4", 5000, 1_690_000_000_000)
        video("empty.mp4", 0, 1_650_000_000_000, 125_000)
        video("nodot", 5000, 1_750_000_000_000, 9_000)
        val page = openFinished(TestSupport.startMain().get())
        // Newest first: mid at 125,000 ms shows as 2:05, ahead of old at 65,000 ms, 1:05.
        assertEquals(listOf("2:05", "1:05"), shown(page, 2))

        // Added after the first scan, so the file appears only once the pull refreshes the list.
        val new = video("new.mp4", 3_000_000, 1_700_000_000_000, 9_000)
        pullToRefresh(page)
        // With three videos a fourth row, the ad cell, appears and reads as null; index 0 is the
        // new file at 9,000 ms, 0:09.
        assertEquals(listOf("0:09", "2:05", "1:05", null), shown(page, 4))
        menu(page, 0, 0)
        val details = ShadowDialog.getLatestDialog()
        fun text(id: Int) = details.findViewById<TextView>(id).text.toString()
        assertEquals(SimpleDateFormat("yyyy/MM/dd HH:mm").format(Date(1_700_000_000_000)), text(R.id.txtDate))
        // 3,000,000 bytes divided by 1024 twice is about 2.86, so "2MB" expects only the whole
        // part.
        assertEquals("2MB", text(R.id.txtSize))
        assertEquals("1000 kbps", text(R.id.txtBitrate))
        assertEquals(new.path, text(R.id.txtPath))
        assertEquals("1280 x 720", text(R.id.txtresolution))
        assertEquals("new.mp4", text(R.id.txtName))
        details.dismiss()

        menu(page, 0, 2)
        val chooser = shadowOf(TestSupport.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.elvatra.downloader.FileProvider", uri.authority)
        // Querying the URI back through the content resolver checks that the provider maps it to
        // this file, with the same display name and byte length.
        TestSupport.app.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("new.mp4", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(new.length(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }

        // Position 2 is old.mp4 at this point; txtYest confirms the deletion in the dialog that
        // follows.
        menu(page, 2, 1)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txtYest).performClick()
        assertFalse(old.exists())
        assertEquals(TestSupport.app.getString(R.string.Delete_file_success), ShadowToast.getTextOfLatestToast())
        // With two videos left the ad cell goes too, so the count drops from 4 to 2.
        assertEquals(listOf("0:09", "2:05"), shown(page, 2))

        // Closed, the main screen leaves no ad cell on the event bus.
        TestSupport.closeStarted()
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(ShimmerFinishEvent::class.java))
    }

    @Test
    fun tappingAVideoPlaysThatFile() {
        video("first.mp4", 5000, 1_600_000_000_000, 65_000)
        val second = video("second.mp4", 5000, 1_650_000_000_000, 125_000)
        // Times of 1_500_000_000_000 minus i put more3, more4 and more5 in that order, all older
        // than first and second.
        for (i in 3..5) video("more$i.mp4", 5000, 1_500_000_000_000 - i, 9_000)
        val main = TestSupport.startMain().get()
        val page = openFinished(main)
        // Waits for six rows: five videos plus the ad cell at index 3.
        shown(page, 6)

        // A touch through the window rather than performClick, so the row's own touch handling
        // runs as it would for a finger.
        TestSupport.touch(main, (page as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView)
        // followStarted() builds the activity from the intent the tap queued; the newest file,
        // second.mp4, sits at index 0.
        val player = TestSupport.followStarted() as PlayVideoActivity
        assertEquals("second.mp4", player.findViewById<TextView>(R.id.txtPlayName).text.toString())
        val video = shadowOf(player.findViewById<VideoView>(R.id.vvPlayVideo))
        assertEquals(second.path, video.videoPath)
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // Past the ad cell, the list handed on leaves it out and the position sent is the tapped video's;
        // taps leave the page's own list as it is.
        repeat(2) {
            // Index 4 is more4.mp4, since the order is second, first, more3, ad cell, more4,
            // more5.
            TestSupport.touch(main, page.findViewHolderForAdapterPosition(4)!!.itemView)
            val play = shadowOf(TestSupport.app).nextStartedActivity
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            val list = play.getBundleExtra("BUNDLE")!!.getSerializable("arraylist") as ArrayList<DetailVideo>
            assertEquals(File(dir, "more4.mp4").path, list[play.getIntExtra("position", -1)].path)
        }
        assertEquals(6, page.adapter!!.itemCount)
    }
}
