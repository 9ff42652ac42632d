/*
 * Drives the app's video detection and download paths end to end under Robolectric, with a
 * loopback HttpServer standing in for the web. The server serves an MP4 that stalls halfway until
 * a shared latch is released, HLS playlists that ffmpeg builds into a temp folder at test time,
 * and a catch-all route that counts requests and answers 404. Each test opens a page through the
 * search box and feeds resource loads into the WebView's client by hand. It then taps through the
 * found-videos list into a progress dialog and builds the service the app asked for from the
 * intent it queued. The latch, the request counters and the download queues reached through their
 * classes are shared across handler threads and the test thread, so setUp clears them and tearDown
 * releases and closes everything before stopping the server.
 */
package com.elvatra.downloader

import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.elvatra.downloader.TestSupport.app
import com.elvatra.downloader.TestSupport.idle
import com.elvatra.downloader.service.DownloadService
import com.elvatra.downloader.service.M3u8Service
import com.elvatra.downloader.ui.activities.MainActivity
import com.sasank.roundedhorizontalprogress.RoundedHorizontalProgressBar
import com.sun.net.httpserver.HttpServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import unnamed.BrowserFragment
import unnamed.DownloadProgressDialog
import unnamed.EvenLoadAds
import unnamed.VideoDownloadAdapter
import unnamed.VideoListDialog
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

/**
 * Jobs 8-11 and 18: videos found while a page loads, MP4 and HLS downloads, the Process list and
 * connectivity. A local HTTP server plays the web; Debian's ffmpeg makes the HLS stream at test time.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * Each test gets its own directory for the ffmpeg output, and JUnit deletes it after the test.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Port 0 lets the system pick a free loopback port, and base reads the bound address and port
     * back each time it builds a URL.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base get() = "http://${server.address.address.hostAddress}:${server.address.port}"
    /**
     * The fixed seed gives the same 300,000 bytes on every run, and downloaded files are compared
     * byte for byte against this array.
     */
    private val clip = Random(5).nextBytes(300_000)
    /**
     * One latch holds back both the second half of /clip.mp4 and s9.ts, so a single countDown
     * frees every waiting handler.
     */
    private val release = CountDownLatch(1)
    /**
     * Keys are the request path for the catch-all route, the segment name for serveHls, and
     * name/file for serveStream. The map is concurrent because server pool threads write it while
     * the test thread reads it.
     */
    private val requests = ConcurrentHashMap<String, AtomicInteger>()
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Every service built by started is kept here so tearDown can destroy it.
     */
    private val services = ArrayList<ServiceController<*>>()
    private val activity get() = main.get()
    /**
     * Captured when the test object is made, so tearDown can undo a test's change to the default
     * zone.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // A device with its storage mounted; a new app process starts with empty download queues.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // These queues are reached through the classes rather than an instance, so without
        // clearing them rows from an earlier test in the same JVM would show up here.
        VideoDownloadAdapter.downloadTabs.clear()
        DownloadService.getDownloads().clear()
        M3u8Service.getDownloads().clear()
        // A cached pool lets a handler block on the latch without stalling other requests. Without
        // an executor, HttpServer runs every handler on its own single dispatch thread.
        server.executor = Executors.newCachedThreadPool()
        // The mp4 sends its first half, then the rest once the test releases it.
        server.createContext("/clip.mp4") { ex ->
            ex.responseHeaders.add("Content-Type", "video/mp4")
            // A HEAD request gets headers only, and the length -1 means no body follows.
            if (ex.requestMethod == "HEAD") {
                ex.sendResponseHeaders(200, -1)
            } else {
                // Content-Length is the full 300,000 bytes while only 150,000 are sent at first,
                // so the client can report exactly 50% while it waits.
                ex.sendResponseHeaders(200, clip.size.toLong())
                ex.responseBody.write(clip, 0, clip.size / 2)
                ex.responseBody.flush()
                // If the latch is not released within 20 s, the rest is still written, so the
                // download completes rather than hangs.
                release.await(20, TimeUnit.SECONDS)
                ex.responseBody.write(clip, clip.size / 2, clip.size - clip.size / 2)
            }
            ex.close()
        }
        // A video known by its type only.
        server.createContext("/play") { ex ->
            ex.responseHeaders.add("Content-Type", "video/webm")
            // No body and a length of -1, so only the video/webm Content-Type marks this resource
            // as a video.
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        // HttpServer picks the longest matching context, so this route only gets paths no other
        // context claims, such as /poster.jpg or /gone.mp4.
        server.createContext("/") { ex ->
            requests.getOrPut(ex.requestURI.path) { AtomicInteger() }.incrementAndGet()
            ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        server.start()
        // The server is started before the activity, so any request the app makes on launch
        // already finds it listening.
        main = TestSupport.startMain()
    }

    @After
    fun tearDown() {
        // Releases any handler still blocked on the latch before the server stops, so its pool
        // thread can finish.
        release.countDown()
        // Dialogs are dismissed before the activities close, and services are destroyed after, so
        // none outlives the test.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        TestSupport.closeStarted()
        services.forEach { it.destroy() }
        server.stop(0)
        (server.executor as ExecutorService).shutdownNow()
        TimeZone.setDefault(zone)
    }

    /**
     * A 10 s HLS stream in 1 s segments. ffprobe reads the playlist first, so reads after the second
     * playlist read are ffmpeg's: s7 and s8 come slowly (ffmpeg reports its progress every 0.5 s)
     * and s9 waits for release.
     */
    private fun serveHls(): String {
        val dir = tmp.newFolder("hls")
        // Ten seconds at 10 fps with a keyframe every 10 frames and -hls_time 1 gives ten
        // segments, s0.ts to s9.ts, that the handler below names.
        val made = ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
            "-f", "lavfi", "-i", "sine", "-t", "10", "-c:v", "libx264", "-preset", "ultrafast", "-g", "10", "-c:a", "aac",
            "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", File(dir, "s.m3u8").path).inheritIO().start().waitFor()
        // A nonzero exit from ffmpeg fails the test here rather than later as a missing-file error
        // in a handler.
        assertEquals(0, made)
        val playlistReads = AtomicInteger()
        server.createContext("/hls/") { ex ->
            val name = ex.requestURI.path.substringAfterLast('/')
            requests.getOrPut(name) { AtomicInteger() }.incrementAndGet()
            // Segments are only slowed once the playlist has been read twice, so the app's first
            // read (an ffprobe check, per the doc comment) runs at full speed.
            if (name == "s.m3u8") playlistReads.incrementAndGet()
            else if (playlistReads.get() >= 2) when (name) {
                "s7.ts", "s8.ts" -> Thread.sleep(600)
                "s9.ts" -> release.await(60, TimeUnit.SECONDS)
            }
            // The file is read afresh on each request, so the handler serves whatever ffmpeg left
            // in the folder.
            val bytes = File(dir, name).readBytes()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        return "$base/hls/s.m3u8"
    }

    /** Makes a 3 s HLS stream with ffmpeg, its audio coded as [audio], and serves it under /[name]/. */
    private fun serveStream(name: String, audio: String, live: Boolean = false): String {
        // Same as serveHls but only 3 s long and with the audio codec chosen by the caller, so the
        // tests can make a stream whose audio an MP4 cannot hold as is.
        val dir = tmp.newFolder(name)
        val made = ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
            "-f", "lavfi", "-i", "sine", "-t", "3", "-c:v", "libx264", "-preset", "ultrafast", "-g", "10", "-c:a", audio,
            "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", File(dir, "s.m3u8").path).inheritIO().start().waitFor()
        assertEquals(0, made)
        // A live playlist has no end mark yet.
        if (live) File(dir, "s.m3u8").apply { writeText(readText().replace("#EXT-X-ENDLIST\n", "")) }
        server.createContext("/$name/") { ex ->
            val file = ex.requestURI.path.substringAfterLast('/')
            // Keyed as name/file so each stream's requests stay apart from serveHls's plain
            // segment names.
            requests.getOrPut("$name/$file") { AtomicInteger() }.incrementAndGet()
            val bytes = File(dir, file).readBytes()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        return "$base/$name/s.m3u8"
    }

    /**
     * ffprobe prints the duration in seconds as one CSV value, for example 10.000000 becomes
     * 10000.0 ms. It accepts both a URL and a local path, so a source and its download can be
     * compared.
     */
    private fun probeMs(path: String): Double {
        val probe = ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start()
        return probe.inputStream.bufferedReader().readText().trim().toDouble() * 1000
    }

    /**
     * Polls on a real clock because downloads run on other threads. Each 20 ms sleep is followed
     * by idling the main looper, so results posted to the UI become visible to the condition.
     */
    private fun waitFor(what: String, ms: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!condition()) {
            // A timeout fails the test with the thing waited for in its message.
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
            idle(20)
        }
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The browser tab is the fragment in R.id.fragment, and its videos list is what the detection
     * tests inspect.
     */
    private val tab get() = activity.supportFragmentManager.findFragmentById(R.id.fragment) as BrowserFragment

    /** Types the page address and presses Done; the returned WebView's client then plays the page. */
    private fun openPage(page: String): WebView {
        val edit = view<EditText>(R.id.edtSearch)
        edit.setText(page)
        // Pressing Done on the search box is what makes the tab create its WebView. idle(100) lets
        // that work run before the WebView is looked up.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle(100)
        val webView = tab.requireView().findViewById<ViewGroup>(R.id.containerWeb).getChildAt(0) as WebView
        // The shadow WebView runs no page, so the test calls the client's page-start callback
        // itself with the typed address.
        shadowOf(webView).webViewClient.onPageStarted(webView, page, null)
        return webView
    }

    /**
     * Passes one resource URL to the WebView client as if the page had fetched it.
     */
    private fun WebView.loads(url: String) = shadowOf(this).webViewClient.onLoadResource(this, url)

    /** The page loads a video file; once it is checked the page goes on loading (its poster). */
    private fun WebView.loadsVideoFile(url: String) {
        loads(url)
        // The app checks the URL over the network off the main thread, so this waits until the
        // tab's videos list holds it.
        waitFor("the check of $url") { tab.videos.any { it.link == url } }
        // Loading the poster afterwards mirrors a page that goes on fetching resources once its
        // video is found.
        loads("$base/poster.jpg")
        idle()
    }

    /** Taps the found-videos bar, then the download label of the listed video; returns the progress dialog. */
    private fun downloadFound(): Dialog {
        view<View>(R.id.txtDownload).performClick()
        idle()
        // The latest dialog is the found-videos list. Tapping the first row's download label must
        // close it and open a DownloadProgressDialog.
        val list = ShadowDialog.getLatestDialog() as VideoListDialog
        list.findViewById<RecyclerView>(R.id.rcDownloadDia).getChildAt(0).findViewById<View>(R.id.txtDownPop).performClick()
        idle()
        assertFalse(list.isShowing)
        return ShadowDialog.getLatestDialog() as DownloadProgressDialog
    }

    /** Android starts the service the app asked for. */
    private fun <T : Service> started(cls: Class<T>): ServiceController<T> {
        // nextStartedService removes the intent from the app's queue, so each call consumes one
        // start request. The class name check shows which service the app chose.
        val intent = shadowOf(app).nextStartedService
        assertEquals(cls.name, intent.component!!.className)
        // startId 1 for the first command. Later intents are fed to the same controller with
        // startId 2.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).also { services.add(it) }
    }

    private fun processRow(): View {
        // Opens the Process page and returns its first visible row, the newest entry.
        view<View>(R.id.navProccess).performClick()
        idle(100)
        return view<RecyclerView>(R.id.rcProgress).getChildAt(0)
    }

    @Test
    fun videoLoadedByPageIsFoundAndListedWithSize() {
        openPage("$base/page.html").loadsVideoFile("$base/clip.mp4")
        // The found-videos bar is shown as soon as one video is known.
        assertEquals(View.VISIBLE, view<View>(R.id.viewTemp).visibility)
        assertEquals("Found 1 video", text(R.id.txtFoundVideo))

        view<View>(R.id.txtDownload).performClick()
        idle()
        val list = ShadowDialog.getLatestDialog() as VideoListDialog
        assertEquals("Found 1 video", list.text(R.id.txtTitleDownload))
        val row = list.findViewById<RecyclerView>(R.id.rcDownloadDia).getChildAt(0)
        assertTrue(row.text(R.id.txtTitleDown).matches(Regex("Video_\\d{8}_\\d{9}\\.mp4")))
        // Integer division gives 300,000 / 1024 = 292, so the row should read "292KB" once the app
        // has fetched the size.
        waitFor("the size") { row.text(R.id.txtSizeDown) == "${300_000 / 1024}KB" }
    }

    @Test
    fun detectionRules() {
        val page = openPage("$base/page.html")
        // A resource that is no video is not counted.
        page.loads("$base/poster.jpg")
        // Waits until the server has seen two requests for the poster, the count this test expects
        // once the app has checked it.
        waitFor("the check of the poster") { requests["/poster.jpg"]?.get() == 2 }
        // Ten more rounds of sleep and idle give a late check result time to reach the UI before
        // asserting that nothing was added.
        repeat(10) { Thread.sleep(20); idle(20) }
        assertTrue(tab.videos.isEmpty())
        assertEquals(View.GONE, view<View>(R.id.viewTemp).visibility)
        // A video is known by its type whatever its name.
        page.loadsVideoFile("$base/play?id=7")
        assertEquals("Found 1 video", text(R.id.txtFoundVideo))
        // A stream then takes the file's place.
        page.loads("$base/live/a.m3u8")
        assertEquals(listOf("$base/live/a.m3u8"), tab.videos.map { it.link })
        assertEquals(View.VISIBLE, view<View>(R.id.viewTemp).visibility)
        // The page's own script hands a video over with its source and id, on the bridge's thread.
        val bridge = shadowOf(page).getJavascriptInterface("FBDownloader")
        // The bridge object is untyped here, so its two-argument processVideo is found and called
        // by reflection.
        val processVideo = bridge.javaClass.methods.first { it.name == "processVideo" && it.parameterCount == 2 }
        // The call runs on its own thread and is joined, then idle flushes whatever it posted to
        // the main thread.
        Thread { processVideo.invoke(bridge, "$base/inline.mp4", "42") }.apply { start(); join() }
        idle()
        assertEquals(listOf("$base/inline.mp4"), tab.videos.map { it.link })
        // The next page starts with nothing found.
        shadowOf(page).webViewClient.onPageStarted(page, "$base/next.html", null)
        idle()
        assertEquals(View.GONE, view<View>(R.id.viewTemp).visibility)
        // A youtube page is refused and nothing it loads is looked at.
        shadowOf(page).webViewClient.onPageStarted(page, "$base/youtube/watch", null)
        page.loads("$base/live/a.m3u8")
        idle()
        assertEquals(app.getString(R.string.closeYoutube), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, tab.requireView().findViewById<View>(R.id.clearYou).visibility)
        assertTrue(tab.videos.isEmpty())
        assertEquals(View.GONE, view<View>(R.id.viewTemp).visibility)
    }

    @Test
    fun mp4sAreDownloadedOneAfterAnotherIntoVideoDownloadWithProgress() {
        // The media engine's part for the clip's duration (2:05), on a phone set to a half-hour zone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("$base/clip.mp4"), ShadowMediaPlayer.MediaInfo(125_000, 0))
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        openPage("$base/page.html").loadsVideoFile("$base/clip.mp4")
        val dialog = downloadFound()
        // Keeps only the part between "Video_" and ".mp4", which is also the file name under
        // VideoDownload.
        val name = dialog.text(R.id.txtTitleTabPro).removePrefix("Video_").removeSuffix(".mp4")
        assertEquals("1", text(R.id.tvBadge))
        assertEquals(View.VISIBLE, view<View>(R.id.tvBadge).visibility)

        // The Process page opens before the download starts, so its row is there for every progress.
        val row = processRow()
        val service = started(DownloadService::class.java)
        assertEquals("Video_$name.mp4", row.text(R.id.txtTitleTabPro))
        waitFor("the duration") { row.text(R.id.txtDuration) == "02:05" }
        // 150,000 of 300,000 bytes is 50%, and the dialog's text, its bar and the Process row must
        // all agree on that.
        waitFor("half of the file") { dialog.text(R.id.txtPro) == "50%" }
        assertEquals(50, dialog.findViewById<RoundedHorizontalProgressBar>(R.id.progressDown).progress)
        assertEquals(50f, row.findViewById<RoundCornerProgressBar>(R.id.rhProgress).progress)
        assertEquals(app.getString(R.string.download_ding), row.text(R.id.statusPro))
        // The "ad_download" place has no ad to give, so the dialog hides it.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.viewAds).visibility)
        // "All videos" leaves it running; a second one queued meanwhile waits for it.
        dialog.findViewById<View>(R.id.btnAllVideo).performClick()
        Thread.sleep(2)
        val second = downloadFound()
        // The second start request goes to the same running service as startId 2, and the badge
        // counts both queued downloads.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals("2", text(R.id.tvBadge))
        val files = listOf(name, second.text(R.id.txtTitleTabPro).removePrefix("Video_").removeSuffix(".mp4"))
            .map { File(Environment.getExternalStorageDirectory(), "VideoDownload/$it.mp4") }
        for (file in files) {
            // The media engine's part for the Finished page's scan of the file.
            ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000")
            ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
            ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4")
        }

        // Releasing the latch lets the first download finish, after which the queued one must run
        // to its end too.
        release.countDown()
        waitFor("the end of both downloads") { DownloadService.getDownloads().isEmpty() }
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.llSuccess).visibility)
        // Each file must equal the served clip byte for byte, so neither download is cut short.
        for (file in files) assertTrue(clip.contentEquals(file.readBytes()))
        assertEquals(View.GONE, view<View>(R.id.tvBadge).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.rlHowToPro).visibility)
        val nm = app.getSystemService(NotificationManager::class.java)
        // A notification titled with the first file's name must report it as downloaded.
        assertTrue(shadowOf(nm).allNotifications.any {
            it.extras.getString(Notification.EXTRA_TITLE) == "Video_$name.mp4" &&
                it.extras.getString(Notification.EXTRA_TEXT) == app.getString(R.string.service_downloaded)
        })
        // The Finished page lists both files, which needs the metadata registered above.
        waitFor("the Finished page") { view<RecyclerView>(R.id.rcVideo).adapter?.itemCount == 2 }
    }

    @Test
    fun mp4CancelledFromItsDialogLeavesNoFile() {
        openPage("$base/page.html").loadsVideoFile("$base/clip.mp4")
        val dialog = downloadFound()
        val name = dialog.text(R.id.txtTitleTabPro).removePrefix("Video_")
        val service = started(DownloadService::class.java)
        waitFor("half of the file") { dialog.text(R.id.txtPro) == "50%" }
        // Closing the dialog first asks for confirmation, with both dialogs showing at once.
        dialog.findViewById<View>(R.id.imvClosePro).performClick()
        val ask = ShadowDialog.getLatestDialog()
        assertTrue(ask.isShowing && dialog.isShowing)
        ask.findViewById<View>(R.id.txtYest).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // The stalled download must not hold the main thread (5 s makes an ANR).
        val start = System.currentTimeMillis()
        // The cancel intent reaches the service while its download thread is still blocked on the
        // server, and the command must return within 5 s.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(System.currentTimeMillis() - start < 5000)
        assertTrue(DownloadService.getDownloads().isEmpty())
        assertEquals(View.GONE, view<View>(R.id.tvBadge).visibility)
        // The service must stop itself once its queue is empty.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Once data comes again the download stops and its partial file goes.
        release.countDown()
        val file = File(Environment.getExternalStorageDirectory(), "VideoDownload/$name")
        // The file is only expected to go after data flows again and the download thread notices
        // the cancel.
        waitFor("the partial file to go") { !file.exists() }
    }

    @Test
    fun hlsStreamsAreConvertedOneAfterAnotherWithProgress() {
        val stream = serveHls()
        openPage("$base/page.html").loads(stream)
        assertEquals("Found 1 video", text(R.id.txtFoundVideo))
        val dialog = downloadFound()
        // Same pause before the second tap as in the MP4 test.
        Thread.sleep(2)
        // The second conversion is queued and its dialog is closed at once, so only the first
        // dialog tracks progress.
        downloadFound().findViewById<View>(R.id.imvClosePro).performClick()
        assertEquals("2", text(R.id.tvBadge))
        processRow()
        val rows = view<RecyclerView>(R.id.rcProgress)
        val service = started(M3u8Service::class.java)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // The newest row comes first and waits while the first download runs, whose dialog shows its progress.
        val running = rows.getChildAt(1)
        val converted = running.findViewById<RoundCornerProgressBar>(R.id.rhProgress)
        waitFor("progress") { converted.progress > 0 }
        assertEquals(app.getString(R.string.download_pending), rows.getChildAt(0).text(R.id.statusPro))
        val bar = dialog.findViewById<RoundedHorizontalProgressBar>(R.id.progressDown)
        // The dialog's bar holds an int and the row's a float, so the row value is compared as a
        // float.
        assertEquals(converted.progress, bar.progress.toFloat())
        assertEquals("${bar.progress}%", dialog.text(R.id.txtPro))
        dialog.findViewById<View>(R.id.imvClosePro).performClick()
        // An MP4 that ends meanwhile (here it fails) takes only its own row.
        openPage("$base/next.html").loadsVideoFile("$base/gone.mp4")
        downloadFound()
        started(DownloadService::class.java)
        waitFor("the MP4's end") { DownloadService.getDownloads().isEmpty() }
        assertEquals("2", text(R.id.tvBadge))
        assertEquals(2, VideoDownloadAdapter.downloadTabs.count { it.link == stream })
        assertEquals(View.VISIBLE, view<View>(R.id.tvBadge).visibility)
        // An MP4 that runs meanwhile shows its progress in its dialog and leaves the converting row as it is.
        waitFor("ffmpeg to wait on s9") { requests["s9.ts"] != null }
        Thread.sleep(200)
        idle()
        val progress = converted.progress
        openPage("$base/clip.html").loadsVideoFile("$base/clip.mp4")
        val mp4 = downloadFound()
        started(DownloadService::class.java)
        waitFor("half of the MP4") { mp4.text(R.id.txtPro) == "50%" }
        assertEquals(app.getString(R.string.download_ding), running.text(R.id.statusPro))
        // The MP4's progress must not touch the converting row's bar or status.
        assertEquals(progress, converted.progress)

        release.countDown()
        // When the latch is released the held MP4 and the first conversion both finish, leaving
        // one row.
        waitFor("the MP4 and the first conversion") { VideoDownloadAdapter.downloadTabs.size == 1 }
        val second = processRow().findViewById<RoundCornerProgressBar>(R.id.rhProgress)
        // The second conversion must show progress between 1 and 99 while it runs, not jump
        // straight to done.
        waitFor("progress of the second") { second.progress in 1f..99f }
        waitFor("both conversions") { M3u8Service.getDownloads().isEmpty() }
        idle()
        val files = File(Environment.getExternalStorageDirectory(), "VideoDownload").listFiles()!!
            .filter { it.name.matches(Regex("Video_\\d{8}_\\d{9}\\.mp4")) }
        assertEquals(2, files.size)
        // Each converted file must match the source stream's duration within 150 ms.
        for (file in files) assertEquals(probeMs(stream), probeMs(file.path), 150.0)
        assertEquals(View.GONE, view<View>(R.id.tvBadge).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.rlHowToPro).visibility)
    }

    @Test
    fun cancelFromProcessListAsksThenStopsConversion() {
        openPage("$base/page.html").loads(serveHls())
        downloadFound().findViewById<View>(R.id.imvClosePro).performClick()
        val row = processRow()
        val service = started(M3u8Service::class.java)
        waitFor("progress") { row.findViewById<RoundCornerProgressBar>(R.id.rhProgress).progress > 0 }
        assertEquals(app.getString(R.string.download_ding), row.text(R.id.statusPro))
        // From here the conversion is stuck on s9, so cancelling hits a conversion still in
        // progress.
        waitFor("ffmpeg to wait on s9") { requests["s9.ts"] != null }

        // Asked, and kept on "Cancel".
        row.findViewById<View>(R.id.txtCancel).performClick()
        var ask = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.clear_progress), ask.text(R.id.txtToad))
        // The confirm dialog's own txtCancel keeps the download, leaving its row in place.
        ask.findViewById<View>(R.id.txtCancel).performClick()
        idle()
        assertEquals(1, VideoDownloadAdapter.downloadTabs.size)
        // Confirmed: the row goes and the running service is told to stop the conversion.
        row.findViewById<View>(R.id.txtCancel).performClick()
        ask = ShadowDialog.getLatestDialog()
        ask.findViewById<View>(R.id.txtYest).performClick()
        idle(100)
        assertEquals(View.VISIBLE, view<View>(R.id.rlHowToPro).visibility)
        assertEquals(View.GONE, view<View>(R.id.tvBadge).visibility)
        val cancel = shadowOf(app).nextStartedService
        // Confirming sends the service a start intent flagged IS_CANCEL, which the test delivers
        // by hand.
        assertTrue(cancel.getBooleanExtra("IS_CANCEL", false))
        service.withIntent(cancel).startCommand(0, 2)
        // ffmpeg ends while its segment is still held back.
        waitFor("ffmpeg to end", 5_000) { ProcessHandle.current().descendants().noneMatch { it.isAlive && it.info().command().orElse("").endsWith("ffmpeg") } }
        assertTrue(M3u8Service.getDownloads().isEmpty())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        // Closed, the main screen leaves no progress row on the event bus.
        TestSupport.closeStarted()
        // After the activity closes, no subscriber for EvenLoadAds may remain registered on the
        // default EventBus.
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(EvenLoadAds::class.java))
    }

    @Test
    fun failedDownloadsAreReported() {
        val page = openPage("$base/page.html")
        // /gone.mp4 answers 404, so the download fails, its dialog closes and no .mp4 is left
        // behind.
        page.loadsVideoFile("$base/gone.mp4")
        var dialog = downloadFound()
        started(DownloadService::class.java)
        waitFor("the failure message") { ShadowToast.showedToast(app.getString(R.string.download_video_fail)) }
        assertFalse(dialog.isShowing)
        assertTrue(DownloadService.getDownloads().isEmpty())
        assertEquals(View.GONE, view<View>(R.id.tvBadge).visibility)
        assertFalse(File(Environment.getExternalStorageDirectory(), "VideoDownload").list().orEmpty().any { it.endsWith(".mp4") })

        // A live stream has no length: it fails, and ffmpeg makes no file of it.
        ShadowToast.reset()
        page.loads(serveStream("onair", "aac", live = true))
        downloadFound()
        started(M3u8Service::class.java)
        waitFor("the failure message") { ShadowToast.showedToast(app.getString(R.string.download_video_fail)) }
        // Gives ffmpeg a second after the failure message to show that it leaves no output file
        // behind.
        Thread.sleep(1000)
        assertFalse(File(Environment.getExternalStorageDirectory(), "VideoDownload").list().orEmpty().any { it.endsWith(".mp4") })

        // A stream that is not there, or whose MP2 audio ffmpeg cannot put into an MP4 as it is.
        for (stream in listOf("$base/gone/s.m3u8", serveStream("mp2", "mp2"))) {
            ShadowToast.reset()
            page.loads(stream)
            dialog = downloadFound()
            started(M3u8Service::class.java)
            waitFor("the failure message") { ShadowToast.showedToast(app.getString(R.string.download_video_fail)) }
            assertFalse(dialog.isShowing)
            assertTrue(M3u8Service.getDownloads().isEmpty())
            assertTrue(VideoDownloadAdapter.downloadTabs.isEmpty())
        }
    }

    @Test
    fun connectivityStopsAndRestartsHlsService() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // A null active network marks the device as offline for the app's connectivity receiver.
        connectivity.setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertEquals(M3u8Service::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Going offline must stop M3u8Service and start nothing.
        assertEquals(null, shadowOf(app).peekNextStartedService())

        // A connected mobile network must make the receiver start M3u8Service again.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertEquals(M3u8Service::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
