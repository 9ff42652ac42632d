/*
 * Drives the main screen end to end under Robolectric. A shadow WebView supplies the page-engine
 * behavior the tests rely on, and a loopback HTTP server answers suggestion queries. Each test
 * starts MainActivity, types into the address bar and plays page loads by hand. It then checks the
 * loaded URL, the visible views, tabs, history and bus subscriptions. Helpers poll with until
 * because suggestions, rows and icons appear asynchronously, and the after-hook stops the server
 * and closes the started screens.
 */
package com.elvatra.downloader

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.elvatra.downloader.TestSupport.app
import com.elvatra.downloader.TestSupport.idle
import com.elvatra.downloader.entities.History
import com.elvatra.downloader.ui.activities.MainActivity
import com.elvatra.downloader.service.M3u8Service
import com.elvatra.downloader.ui.activities.SettingActivity
import com.sun.net.httpserver.HttpServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import unnamed.BrowserFragment
import unnamed.ClearHistory
import unnamed.HistoryDao
import unnamed.ItemClickEvent
import unnamed.SearchSuggestionTask
import unnamed.VideoDownloadAdapter
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * The web engine's part that Robolectric's WebView lacks: a javascript: url runs in the page and keeps
 * its address, and the page takes the frame it is laid out in.
 */
@Implements(WebView::class)
class EngineWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String?, additionalHttpHeaders: MutableMap<String, String>?) {
        // A javascript: url is dropped, so lastLoadedUrl keeps the page's address. Every other url
        // is recorded as usual.
        if (url?.startsWith("javascript:") != true) super.loadUrl(url, additionalHttpHeaders)
    }

    /**
     * Routes to View's own setFrame, so a layout() call gives the WebView a real size.
     */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(Frame::class.java, realView).setFrame(left, top, right, bottom)

    @ForType(View::class)
    interface Frame {
        // @Direct calls the real View method past any shadow, so this does not recurse into the
        // override above.
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }
}

/**
 * Native graphics makes drawing a view into a bitmap produce real pixels for the tab thumbnails.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngineWebView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrowserTest {
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Read through the controller on each use, so after startMain runs again it refers to the new
     * activity.
     */
    private val act get() = main.get()

    private fun startMain() {
        main = TestSupport.startMain()
    }

    // The suggestion server: answers q with two suggestions in the server's JSON form.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Only the part after q= is decoded and echoed, so q=cat answers with cat videos and cat
        // memes.
        createContext("/complete/search") { ex ->
            val q = URLDecoder.decode(ex.requestURI.rawQuery.substringAfter("q="), "UTF-8")
            val body = """["$q",["$q videos","$q memes"]]""".toByteArray()
            // The length is the byte count of the encoded body.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // The server starts when the test instance is created, before the @Before method reads its
        // port.
        this.start()
    }

    @Before
    fun pointSuggestionsAtServer() {
        // Set per test because each test instance binds its own server on a system-chosen port.
        SearchSuggestionTask.serverUrl = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}/complete/search"
    }

    @After
    fun stop() {
        server.stop(0)
        TestSupport.closeStarted()
    }

    private fun <T : View> v(id: Int): T = act.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE

    /** The tab on screen (the top one in the tab frame) and its WebView. */
    private fun tab(): BrowserFragment = act.supportFragmentManager.fragments
        .filterIsInstance<BrowserFragment>().last { it.tabId.isNotEmpty() && !it.isHidden }
    /**
     * The WebView is read again on each call, since Home can put a new one in the container.
     */
    private fun web() = (tab().findCachedView(R.id.containerWeb) as ViewGroup).getChildAt(0) as WebView
    /**
     * This reflects only loadUrl calls recorded by the shadow, not history moves.
     */
    private fun loaded() = shadowOf(web()).lastLoadedUrl

    private fun until(check: () -> Boolean) {
        // Up to 500 rounds of idling plus a 10 ms sleep before failing. The sleep gives background
        // threads such as the suggestion request time to finish.
        for (i in 0 until 500) { idle(10); if (check()) return; Thread.sleep(10) }
        fail("not reached")
    }

    private fun row(list: RecyclerView, position: Int): View {
        // RecyclerView creates holders only after layout, so the row is awaited instead of read at
        // once.
        until { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Types into the address bar and presses Done. */
    private fun go(typed: String) {
        v<EditText>(R.id.edtSearch).setText(typed)
        // Fires the same editor-action handler as the keyboard's Done key.
        v<EditText>(R.id.edtSearch).onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle(100)
    }

    /** Plays the web engine: the tab's page starts, is drawn over the tab, gets its title and finishes. */
    private fun visit(url: String, title: String = url, favicon: Bitmap? = null) {
        val web = web()
        val engine = shadowOf(web)
        // Laying out to the parent's size gives the page a real frame, which the shadow's setFrame
        // keeps.
        web.layout(0, 0, (web.parent as View).width, (web.parent as View).height)
        engine.webViewClient.onPageStarted(web, url, null)
        // Pushing the entry lets back, forward and web().url see this page.
        engine.pushEntryToHistory(url)
        engine.setFavicon(favicon)
        engine.webChromeClient.onReceivedTitle(web, title)
        // The calls follow a real load in order: started, title received, finished.
        engine.webViewClient.onPageFinished(web, url)
        idle()
    }

    /** Opens the browser menu and taps one of its items. */
    private fun menu(item: Int) {
        v<View>(R.id.btnShowMenu).performClick()
        // latestPopupWindow is the menu the button has just shown.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(item).performClick()
        idle()
    }

    private fun nav(index: Int) {
        (v<ViewGroup>(R.id.navView).getChildAt(0) as ViewGroup).getChildAt(index).performClick()
        idle()
    }

    @Test
    fun addressBarLoadsAddressOrSearchWordsAndRefusesYoutube() {
        startMain()
        go("example.com")
        assertEquals("https://example.com", loaded())
        assertTrue(shown(R.id.fragment))
        // Each pair checks query encoding: spaces become +, and &, + and # are percent-encoded so
        // they are not read as URL syntax.
        for ((typed, q) in listOf("cats & dogs" to "cats+%26+dogs", "c++ tips" to "c%2B%2B+tips", "what is a#b" to "what+is+a%23b")) {
            go(typed)
            assertEquals("https://www.google.com/search?q=$q", loaded())
        }
        // After Home the typed page gets a new WebView, set up as the first one.
        menu(R.id.imvHome)
        go("b.example")
        assertEquals("https://b.example", loaded())
        // The replacement WebView must get the same settings and javascript interface as the
        // first.
        assertTrue(web().settings.javaScriptEnabled && web().settings.userAgentString.contains("Nexus 5"))
        assertNotNull(shadowOf(web()).getJavascriptInterface("FBDownloader"))
        go("m.youtube.com/watch")
        // The refused address shows a toast and leaves the previous page loaded.
        assertEquals(act.getString(R.string.closeYoutube), ShadowToast.getTextOfLatestToast())
        assertEquals("https://b.example", loaded())
        v<EditText>(R.id.edtSearch).setText("cat")
        // Two rows, both from the server, since the test has saved no history.
        until { v<RecyclerView>(R.id.rcSearch).adapter!!.itemCount == 2 }
    }

    @Test
    fun suggestionsShowHistoryAndServerAnswersAndOpen() {
        startMain()
        val dao = HistoryDao(act)
        // Four titles match cat and one does not, so with the server's two suggestions the list
        // can reach 5.
        for (i in 1..4) dao.insertHistory(History("Cat page $i", "", "https://cats$i.example/", "cats$i.example"))
        dao.insertHistory(History("Dogs", "", "https://dogs.example/", "dogs.example"))
        val list = v<RecyclerView>(R.id.rcSearch)
        v<EditText>(R.id.edtSearch).setText("cat")
        until { list.adapter!!.itemCount == 5 }
        assertTrue(shown(R.id.rlSearch) && shown(R.id.btnCancel) && !shown(R.id.imvIcon))
        // With Cat page 4 at row 0 and the first server suggestion at row 3, rows 0 to 2 are the
        // three newest matches. Row 1 is therefore cats3.
        assertEquals("Cat page 4", row(list, 0).findViewById<TextView>(R.id.txtTitleSearch).text.toString())
        assertEquals("cat videos", row(list, 3).findViewById<TextView>(R.id.webTitle).text.toString())
        // Tapping a suggestion searches for its text, encoded the same way as in the address bar.
        row(list, 3).performClick()
        idle()
        assertEquals("https://www.google.com/search?q=cat+videos", loaded())
        // The list is filled again by typing before a history row is tapped.
        v<EditText>(R.id.edtSearch).setText("cat")
        until { list.adapter!!.itemCount == 5 }
        row(list, 1).performClick()
        idle()
        assertEquals("https://cats3.example/", loaded())
    }

    @Test
    fun siteGridOpensSiteInTabAndStoreEntries() {
        startMain()
        val grid = v<RecyclerView>(R.id.rcIconApp)
        // A store entry starts an activity whose data is the link with a referrer parameter
        // appended.
        row(grid, 6).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.fbvideo.fdownload&referrer=utm_source%3Dviddown",
            shadowOf(app).nextStartedActivity.dataString)
        row(grid, 7).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.instasaver.storysaver&referrer=utm_source%3Dviddown",
            shadowOf(app).nextStartedActivity.dataString)
        // Row 0 loads its link in the tab and hides the grid.
        row(grid, 0).performClick()
        idle()
        assertEquals("https://m.facebook.com", loaded())
        assertTrue(shown(R.id.fragment) && !shown(R.id.rcViewApp))
    }

    @Test
    fun browserMenuItemsDoWhatTheyShow() {
        startMain()
        go("a.example")
        // visit records each page in the WebView's history, so back and forward have entries to
        // move between.
        visit("https://a.example/")
        go("b.example")
        visit("https://b.example/")
        menu(R.id.imvBack)
        assertEquals("https://a.example/", web().url)
        menu(R.id.imvForward)
        assertEquals("https://b.example/", web().url)
        menu(R.id.imvReload)
        // reloadInvocations counts reloads on this WebView, which is why the desktop toggle below
        // brings it to 2.
        assertEquals(1, shadowOf(web()).reloadInvocations)
        menu(R.id.imvHome)
        assertTrue(shown(R.id.rcViewApp) && !shown(R.id.fragment))
        // Forward from Home returns to the browser with the last page in the address bar.
        menu(R.id.imvForward)
        assertTrue(shown(R.id.fragment) && !shown(R.id.rcViewApp))
        assertEquals("https://b.example/", text(R.id.edtSearch))
        menu(R.id.txtCopyLink)
        val clipboard = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://b.example/", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(act.getString(R.string.copy_copied), ShadowToast.getTextOfLatestToast())
        menu(R.id.txtShare)
        // Share goes through a chooser, so the text sits in the wrapped intent.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://b.example/", share.getStringExtra(Intent.EXTRA_TEXT))
        menu(R.id.txtDektop)
        // Desktop mode switches to a desktop user agent and reloads the page.
        assertTrue(web().settings.userAgentString.startsWith("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit"))
        assertEquals(2, shadowOf(web()).reloadInvocations)
        // After Home the first typed page gets a new WebView, and the next ones go into its history.
        menu(R.id.imvHome)
        go("c.example")
        visit("https://c.example/")
        go("d.example")
        visit("https://d.example/")
        menu(R.id.imvBack)
        assertEquals("https://c.example/", web().url)
        assertTrue(shown(R.id.fragment) && !shown(R.id.rcViewApp))
        menu(R.id.txtHistory)
        assertTrue(shown(R.id.rcHistory))
        menu(R.id.txtNewTap)
        // A new tab raises the count from 1 to 2 and shows the site grid.
        assertEquals("2", text(R.id.txtTabCount))
        assertTrue(shown(R.id.rcViewApp))
    }

    @Test
    fun tabsOpenSwitchCloseAndComeBackAfterRestart() {
        startMain()
        go("a.example")
        visit("https://a.example/")
        val tabA = tab().tabId
        menu(R.id.txtNewTap)
        go("b.example")
        visit("https://b.example/")
        // Leaving tab A for another tab saves its thumbnail as the tab id plus .jpeg under
        // .iconView.
        assertTrue(File(Environment.getExternalStorageDirectory(), ".iconView/$tabA.jpeg").exists())
        idle(500) // the tab button ignores taps within 500 ms of the last tab action
        v<View>(R.id.rlMulti).performClick()
        val grid = v<RecyclerView>(R.id.rcMultiTab)
        assertTrue(shown(R.id.rcMultiTab))
        // Row 0 is tab A, titled with its url because visit was given no other title.
        assertEquals("https://a.example/", row(grid, 0).findViewById<TextView>(R.id.txtTitleFrag).text.toString())
        row(grid, 0).findViewById<View>(R.id.llMulti).performClick()
        idle()
        assertEquals(tabA, tab().tabId)
        assertEquals("https://a.example/", text(R.id.edtSearch))

        // Stopping this activity and starting a new one checks that tabs come back from what was
        // saved.
        main.pause().stop()
        startMain()
        assertEquals("2", text(R.id.txtTabCount))
        // The long idle lets the restored tab load its page.
        idle(2000)
        assertEquals("https://b.example/", loaded())
        v<View>(R.id.rlMulti).performClick()
        row(v(R.id.rcMultiTab), 0).findViewById<View>(R.id.llMulti).performClick()
        idle(2000)
        assertEquals(tabA, tab().tabId)
        assertEquals("https://a.example/", loaded())

        // Closing the current tab makes the other one current: back on the page, a typed address loads there.
        val tabB = act.supportFragmentManager.fragments.filterIsInstance<BrowserFragment>().first { it.tabId != tabA }.tabId
        v<View>(R.id.rlMulti).performClick()
        // Row 0 is still tab A, the current tab, so closing it must make B current.
        row(v(R.id.rcMultiTab), 0).findViewById<View>(R.id.imvCloseTab).performClick()
        idle()
        assertEquals("1", text(R.id.txtTabCount))
        v<View>(R.id.imvBackTab).performClick()
        go("c.example")
        assertEquals(tabB, tab().tabId)
        assertEquals("https://c.example", loaded())
        idle(500)
        v<View>(R.id.rlMulti).performClick()
        // Remove all, confirmed in its popup, still leaves one tab, with a new id and the site
        // grid.
        v<View>(R.id.btnRemoveAll).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.txtCloseAll).performClick()
        idle()
        assertEquals("1", text(R.id.txtTabCount))
        assertNotEquals(tabA, tab().tabId)
        assertTrue(shown(R.id.rcViewApp))

        // Closed, the main screens leave no tab row or history list on the event bus.
        TestSupport.closeStarted()
        // Row and history subscribers must leave the bus once their views detach, or these checks
        // find them still registered.
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(ItemClickEvent::class.java))
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(ClearHistory::class.java))
    }

    @Test
    fun historyListsVisitedPagesReopensAndClears() {
        startMain()
        // A page on a local host name, without a dot.
        HistoryDao(act).insertHistory(History("Local", "", "http://localhost/", "localhost"))
        go("a.example")
        // Only A gets a favicon, so only its history row should move off the default icon.
        visit("https://a.example/", "Page A", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888))
        go("b.example")
        visit("https://b.example/", "Page B")
        menu(R.id.txtHistory)
        val list = v<RecyclerView>(R.id.rcHistory)
        // Three rows: the two visits plus the inserted local entry.
        until { list.adapter?.itemCount == 3 }
        // Newest first: B, then A, then the entry inserted before both.
        assertEquals("Page B", row(list, 0).findViewById<TextView>(R.id.txtTitleHistory).text.toString())
        assertEquals("Local", row(list, 2).findViewById<TextView>(R.id.txtTitleHistory).text.toString())
        assertEquals("https://a.example/", row(list, 1).findViewById<TextView>(R.id.txtUrlHistory).text.toString())
        val icon = row(list, 1).findViewById<ImageView>(R.id.imvHistory)
        // The icon is set asynchronously, hence the wait for it to differ from the default
        // drawable.
        until { shadowOf(icon.drawable).createdFromResId != R.drawable.google }
        row(list, 1).performClick()
        idle()
        assertEquals("https://a.example/", loaded())
        assertTrue(!shown(R.id.rcHistory))

        menu(R.id.txtHistory)
        v<View>(R.id.txtClear).performClick()
        // The tap on the dialog's txtYest is what performs the clear. After it, both the database
        // and the list must be empty.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txtYest).performClick()
        idle()
        assertEquals(0, HistoryDao(act).allHistory.size)
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(act.getString(R.string.no_history), text(R.id.txtNoHistory))
        // The phone's Back leaves History with its header, so a finger on ⋮ opens the menu.
        act.onBackPressed()
        idle()
        assertTrue(!shown(R.id.icHistory) && !shown(R.id.rcHistory))
        // A real touch, unlike performClick, fails if a leftover view on top takes it.
        TestSupport.touch(act, v(R.id.btnShowMenu))
        assertTrue(shadowOf(app).latestPopupWindow.isShowing)
    }

    @Test
    fun bottomNavigationPagesAndProcessBadge() {
        // downloadTabs is static, so it is cleared before and after the test to keep runs
        // independent.
        VideoDownloadAdapter.downloadTabs.clear()
        startMain()
        go("v.example")
        visit("https://v.example/")
        // Feeds one m3u8 resource, which the download dialog then lists at row 0.
        shadowOf(web()).webViewClient.onLoadResource(web(), "https://cdn.v.example/live.m3u8")
        idle()
        v<View>(R.id.txtDownload).performClick()
        val videos = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rcDownloadDia)
        row(videos, 0).findViewById<View>(R.id.txtDownPop).performClick()
        idle()
        assertTrue(shown(R.id.tvBadge))
        // The badge counts the one download now in progress.
        assertEquals("1", text(R.id.tvBadge))

        val pager = v<ViewPager>(R.id.container)
        nav(1)
        assertTrue(shown(R.id.container) && pager.currentItem == 1)
        assertEquals(act.getString(R.string.title_process), text(R.id.txtAppFrag))
        nav(2)
        assertTrue(shown(R.id.container) && pager.currentItem == 2)
        nav(0)
        // Item 0 hides the pager, resets it to page 0 and shows the browser again.
        assertTrue(!shown(R.id.container) && pager.currentItem == 0 && shown(R.id.fragment))
        nav(3)
        // Item 3 opens settings as its own activity instead of a pager page.
        assertEquals(SettingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        VideoDownloadAdapter.downloadTabs.clear()
        M3u8Service.getDownloads().clear()
    }
}
