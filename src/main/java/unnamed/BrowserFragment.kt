/*
 * Runs one browser tab as a fragment: it hosts a NestedWebView, loads addresses sent over
 * EventBus, and watches each resource a page fetches to collect playable video links.
 * onActivityCreated builds and configures the web view, and loadUrl then installs the chrome and
 * view clients. Those clients fill videos and m3u8Videos and post DownloadListEvent, UrlRequest
 * and back/forward state to other screens. A script injected into pages reports clicked videos
 * through the JavaScript bridge method processVideo. After each finished page, and when the tab is
 * left, a scaled screenshot is written to the .iconView folder of external storage, next to
 * favicons saved per host.
 */
package unnamed

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.elvatra.downloader.R
import com.elvatra.downloader.entities.History
import com.elvatra.downloader.entities.InfoVideo
import com.elvatra.downloader.ui.custom.NestedWebView

import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.InvocationTargetException
import java.net.URL

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BrowserFragment : Fragment() {
    /**
     * Read from the "ids" argument that Factory.newInstance stores; events carry an id, and only
     * the tab whose id matches acts on them.
     */
    var tabId = ""
        private set
    var title = ""
    /**
     * Address to restore when loadUrl refuses an input; set by setUrl and, at each finished page,
     * from currentUrl.
     */
    private var preUrl = ""
    /**
     * Page address as the clients see it; onLoadResource refreshes it from the web view so each
     * video entry records the page it came from.
     */
    private var currentUrl = ""
    var scrollY = 0
        private set
    var canGoBackState = false
        private set
    var canGoForwardState = false
        private set
    private var cookieManager: CookieManager? = null
    var screenshot: Bitmap? = null
        private set
    private var webView: NestedWebView? = null
    var isShowingHome = false
        private set
    /**
     * 1 after markActive and 0 after markInactive; no other code here changes it.
     */
    var loadState = 0
        private set
    var iconPath = ""
        private set
    /**
     * Every add to this list follows a clear, so it holds only the latest video found; page start
     * and reloadPage empty it.
     */
    var videos = ArrayList<InfoVideo>()
        private set
    /**
     * The .m3u8 subset of videos, rebuilt after each loaded resource and sent in place of the full
     * list when not empty.
     */
    val m3u8Videos = ArrayList<InfoVideo>()
    var historyStore: HistoryDao? = null
        private set
    /**
     * Gates onLoadResource: a search or a page start turns it on, and a blocked address at page
     * start turns it off.
     */
    var detectEnabled = false
    /**
     * Filled lazily by findCachedView and emptied in onDestroyView.
     */
    private var viewCache: HashMap<Int, View?>? = null

    companion object {
        @JvmField
        val factory = Factory()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_websites, container, false)
        // The dao is needed before any page title arrives, because onReceivedTitle writes each
        // titled page into it.
        historyStore = HistoryDao(requireContext())
        // No web view exists yet at this point, so updateScreenshot returns at once here.
        updateScreenshot()
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The order matters: createWebView needs the fragment's view, and configureWebView and
        // setScrollListener dereference the web view it creates.
        createWebView()
        readTabIdArgument()
        configureWebView()
        setScrollListener()
        videos = ArrayList()
    }

    private fun configureWebView() {
        webView?.let {
            it.isVerticalScrollBarEnabled = false
            it.isHorizontalScrollBarEnabled = false
        }
        // Throws if createWebView has not run first.
        val settings = webView!!.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.loadWithOverviewMode = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        settings.allowFileAccess = false
        settings.allowFileAccessFromFileURLs = false
        settings.allowContentAccess = false
        settings.pluginState = WebSettings.PluginState.ON
        settings.useWideViewPort = true
        settings.userAgentString = "Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36"
        // Exposes this fragment's @JavascriptInterface methods to page scripts under the name
        // FBDownloader, which the script in injectVideoScript calls.
        webView?.addJavascriptInterface(this, "FBDownloader")
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so events posted while the tab is stopped
        // are not delivered to it.
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSearch(event: SearchRequest) {
        // A non-empty web field replaces the web view with a fresh one, so the new search starts
        // with no back or forward history.
        if (tabId == event.id) {
            detectEnabled = true
            if (event.web.length > 0) {
                createWebView()
                configureWebView()
                setScrollListener()
            }
            loadUrl(event.text)
        }
    }

    fun openDelayed(id: String, text: String, delay: Float) {
        // Re-reads the tab id from the arguments so the check in the delayed run compares against
        // this fragment's own tab.
        tabId = arguments?.getString("ids") ?: ""
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (tabId == id) {
                    loadUrl(text)
                }
            }
        }, 2000L)
    }

    /**
     * Both the old and the new web view live in the containerWeb layout; removing its children
     * first leaves exactly one web view in it.
     */
    private fun createWebView() {
        (findCachedView(R.id.containerWeb) as RelativeLayout).removeAllViews()
        webView = NestedWebView(requireContext())
        (findCachedView(R.id.containerWeb) as RelativeLayout).addView(webView)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDesktopSize(event: DesktopSite) {
        // Reacts only when the event's text is "desktopsize"; check turns desktop mode on or off.
        if (event.desktop == "desktopsize") {
            AppUtils.setDesktopMode(webView!!, event.check)
        }
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    fun markActive() { loadState = 1 }
    fun markInactive() { loadState = 0 }

    fun reloadPage() {
        // The video list is emptied because its entries belong to the page as it was before the
        // reload.
        webView!!.reload()
        videos.clear()
    }

    /**
     * Yields the text "null" when the web view has no url and the text "null" also when there is
     * no web view.
     */
    val webViewUrl: String get() = webView?.url.toString()

    fun getSearchText(): String = currentUrl

    fun clearWebView() { webView?.removeAllViews() }

    /**
     * Returns true only when a back step was taken, letting the caller handle the back key
     * otherwise.
     */
    fun goBackIfPossible(): Boolean {
        return webView?.let {
            if (it.canGoBack()) { it.goBack(); true } else false
        } ?: false
    }

    fun onBackPressed() {
        webView?.let {
            // The overlay shown for a blocked address is hidden first, whether or not a back step
            // follows.
            val clear = findCachedView(R.id.clearYou) as RelativeLayout?
            if (clear != null && clear.visibility == View.VISIBLE) {
                (findCachedView(R.id.clearYou) as RelativeLayout?)?.visibility = View.GONE
            }
            if (it.canGoBack()) {
                it.goBack()
            } else {
                // With no history left, the tab switches to its home state: other screens are
                // told, and the screenshot and title become the home image and text.
                EventBus.getDefault().post(BackHomePage("backHome"))
                showHome()
                isShowingHome = true
            }
        }
    }

    fun goForwardIfTab(tabId: String) {
        webView?.let {
            // Moves forward only when the given id names this tab and there is a page ahead.
            if (this.tabId == tabId && it.canGoForward()) it.goForward()
        }
    }

    private fun readTabIdArgument() { tabId = arguments?.getString("ids") ?: "" }

    fun setUrl(url: String) { this.preUrl = url }

    fun clearShowingHome() { isShowingHome = false }

    fun recycleScreenshot() {
        try {
            // The field is set to null after recycling, so later code never draws or saves a
            // recycled bitmap.
            screenshot?.let {
                it.recycle()
                screenshot = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // null when there is no web view, the text "null" when the web view has no url
    private fun getPageUrl(): String? = webView?.let { it.url.toString() }

    fun setIconPath(id: String) {
        // Builds the same path that saveScreenshot writes for an id, so setIconPath(tabId) points
        // at this tab's screenshot file.
        iconPath = Environment.getExternalStorageDirectory().toString() + File.separator + ".iconView" + File.separator + id + ".jpeg"
    }

    private fun updateScreenshot() {
        // When getPageUrl is not null, an empty url gives the home image and any other text,
        // including "null", gives a capture of the web view.
        if (webView == null) return
        try {
            if (getPageUrl() != null) {
                screenshot = if (!TextUtils.isEmpty(getPageUrl()))
                    ViewCapturer.get()?.capture(webView!!)
                else
                    BitmapFactory.decodeResource(context?.resources, R.drawable.scren_home)
                // Both orientations get the same scaling, so each saved thumbnail has the same
                // shape.
                if (resources.configuration != null &&
                    resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    screenshot = scaleBitmap(screenshot!!)
                } else if (resources.configuration != null &&
                    resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    screenshot = scaleBitmap(screenshot!!)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The bitmap is saved even when scaling threw, in which case it is the unscaled one.
        if (screenshot != null) saveScreenshot(tabId, screenshot!!)
    }

    /**
     * Scales to 30% and then crops to a 5:6 box from the top left. Example: 1080x1920 scales to
     * 324x576 and is cropped to 324 by min(388, 576), so 324x388.
     */
    private fun scaleBitmap(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height
        val matrix = Matrix()
        matrix.postScale(0.3f, 0.3f)
        val scaled = Bitmap.createBitmap(source, 0, 0, width, height, matrix, false)
        val cropped = cropBitmap(scaled, width * 3 / 10)
        // The source is recycled, so callers must use only the returned bitmap.
        source.recycle()
        return cropped
    }

    private fun cropBitmap(source: Bitmap, w: Int): Bitmap {
        // The height is capped at the bitmap's own height, so a short page keeps its full height
        // instead of failing.
        val cropped = Bitmap.createBitmap(source, 0, 0, w, minOf(w * 6 / 5, source.height))
        source.recycle()
        return cropped
    }

    // The tab being left stops its media and keeps a current screenshot for the tab grid.
    fun leaveTab() {
        pauseMedia()
        updateScreenshot()
    }

    fun pauseMedia() {
        // Pauses every audio element on the page before pausing the web view itself.
        webView?.loadUrl("javascript:(function(){var sounds = document.getElementsByTagName('audio');\n" +
                "  for(i=0; i<sounds.length; i++) sounds[i].pause();})()")
        webView?.onPause()
    }

    fun resumeWebView() { webView?.onResume() }

    private fun loadUrl(input: String) {
        // Inputs containing the blocked host word are never loaded; the else branch puts the
        // previous address back in the address bar instead.
        if (!input.contains("youtube")) {
            webView?.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, progress: Int) {
                    (findCachedView(R.id.progressView) as ProgressBar?)?.let {
                        it.progress = progress
                    }
                }
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                    try {
                        if (getPageUrl() != null) {
                            // Each titled page becomes a history entry, keyed by the host of the
                            // current url; a null title or url, or a malformed url, throws and is
                            // ignored.
                            historyStore!!.insertHistory(
                                History(title!!, "", view!!.url!!, URL(getPageUrl()!!).host))
                        }
                    } catch (_: Exception) {}
                }
            }
            if (webView != null) {
                webView?.webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                        // The same host check as loadUrl, applied to redirects and in-page links:
                        // loading stops, detection turns off and the blocking overlay appears.
                        if (url.contains("youtube")) {
                            detectEnabled = false
                            Toast.makeText(requireActivity(), requireContext().getString(R.string.closeYoutube), Toast.LENGTH_LONG).show()
                            view?.stopLoading()
                            (findCachedView(R.id.clearYou) as RelativeLayout?)?.visibility = View.VISIBLE
                            return
                        }
                        super.onPageStarted(view, url, favicon)
                        detectEnabled = true
                        // Both lists are emptied and the empty list is posted at once, so
                        // listeners drop the previous page's videos.
                        videos.clear()
                        m3u8Videos.clear()
                        currentUrl = url
                        EventBus.getDefault().post(DownloadListEvent(videos, tabId))
                        try {
                            (findCachedView(R.id.progressView) as ProgressBar?)!!.visibility = View.VISIBLE
                        } catch (_: Exception) {}
                    }

                    override fun onLoadResource(webView: WebView, url: String) {
                        if (!detectEnabled) return
                        super.onLoadResource(webView, url)
                        // Pages on the listed hosts are not scanned for videos.
                        if (currentUrl.contains("youtube.com") || currentUrl.contains("dailymotion.com") || currentUrl.contains("vnexpress.net")) return
                        currentUrl = webView.url ?: currentUrl

                        // The current time serves as the entry id.
                        val id = System.currentTimeMillis()
                        if (url.contains(".m3u8")) {
                            // .m3u8 links are stored directly; any other resource goes to
                            // processMp4Url, which decides asynchronously whether it is a video.
                            addVideoInfo(id, url)
                        } else {
                            processMp4Url(id, url, currentUrl)
                        }
                        // The script is injected on every resource, so video elements added later
                        // still get their click handler.
                        injectVideoScript()
                        m3u8Videos.clear()
                        for (info in videos) {
                            if (info.link.contains(".m3u8")) m3u8Videos.add(info)
                        }
                        // A stream list is preferred, so when any .m3u8 entry exists only those
                        // entries are posted.
                        if (m3u8Videos.size > 0) {
                            EventBus.getDefault().post(DownloadListEvent(m3u8Videos, tabId))
                        } else if (videos.size > 0) {
                            EventBus.getDefault().post(DownloadListEvent(videos, tabId))
                        }
                    }

                    override fun onPageFinished(view: WebView, url: String) {
                        Analytics.logEvent(context, "website", Bundle().apply {
                            putString("access_website", url)
                        })
                        try {
                            // preUrl takes the address from before this finish, so a refused input
                            // later returns to the last page that was shown.
                            preUrl = currentUrl
                            (findCachedView(R.id.progressView) as ProgressBar?)?.visibility = View.GONE
                            webView?.let {
                                // The back and forward states are both stored and posted, so
                                // toolbar buttons can reflect them.
                                canGoBackState = if (it.canGoBack()) {
                                    EventBus.getDefault().post(BackAlpha(true)); true
                                } else {
                                    EventBus.getDefault().post(BackAlpha(false)); false
                                }
                                canGoForwardState = if (it.canGoForward()) {
                                    EventBus.getDefault().post(ForwardAlphaFlag(true)); true
                                } else {
                                    EventBus.getDefault().post(ForwardAlphaFlag(false)); false
                                }
                            }
                            currentUrl = url
                            // The old bitmap is recycled before a new one is captured and saved
                            // for this tab.
                            recycleScreenshot()
                            updateScreenshot()
                            title = view.title
                            isShowingHome = false
                            EventBus.getDefault().post(UrlRequest(tabId, currentUrl))
                            if (view.favicon != null) {
                                try {
                                    // The icon is saved by host; a favicon that fails to save only
                                    // affects the icon file.
                                    saveIconFile(URL(currentUrl).host, view.favicon!!)
                                } catch (e: InvocationTargetException) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // Cookie setup runs again on each load, and cookies are accepted before the first
                // request of the page.
                CookieSyncManager.createInstance(requireActivity().applicationContext)
                cookieManager = CookieManager.getInstance()
                cookieManager!!.setAcceptCookie(true)
                CookieSyncManager.getInstance().startSync()
                webView?.loadUrl(input)
            }
        } else {
            currentUrl = preUrl
            EventBus.getDefault().post(UrlRequest(tabId, currentUrl))
            Toast.makeText(context, requireContext().getString(R.string.closeYoutube), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The processor is handed the page title and both urls; its callback decides whether the
     * resource is kept.
     */
    private fun processMp4Url(id: Long, url: String, pageUrl: String) {
        try {
            object : VideoUrlProcessor(requireActivity(), url, pageUrl, this@BrowserFragment.title) {
                override fun onUrlProcessed(result: String?, link: String, page: String) {
                    // A null result means the resource was not accepted, and nothing changes.
                    if (result == null) return
                    var isUrlFound = false
                    var urlExist = false
                    for (info in videos) {
                        if (info.link == link) {
                            isUrlFound = true
                            urlExist = true
                            break
                        }
                        // An .m3u8 entry already in the list blocks replacement, so a stream is
                        // never displaced by a progressive file.
                        if (info.link.contains(".m3u8")) {
                            isUrlFound = true
                            break
                        }
                    }
                    Log.d("onProcessUrlMp4", "url=$url")
                    if (!urlExist && !isUrlFound) {
                        videos.clear()
                        // The stored link is the resource url passed in, and it replaces whatever
                        // entry was there.
                        videos.add(InfoVideo(id, url, "", pageUrl))
                    }
                }
            }.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun addVideoInfo(id: Long, url: String) {
        // Stream links from the listed hosts are ignored.
        if (url.contains("googlevideo.com") || url.contains("youtube.com")) return
        var found = false
        for (info in videos) {
            if (info.link == url) { found = true; break }
        }
        // A duplicate link leaves the list untouched; a new one replaces the previous entry.
        if (found) return
        videos.clear()
        Log.d("listInfoVideo", "url=$url")
        videos.add(InfoVideo(id, url, "", currentUrl))
    }

    fun clearCacheAndReload() { webView?.clearCache(true); webView?.reload() }

    private fun saveIconFile(host: String, bitmap: Bitmap) {
        try {
            val folderPath = Environment.getExternalStorageDirectory().toString() + File.separator + ".iconView"
            val folder = File(folderPath)
            folder.mkdirs()
            var count = 0
            for (c in host.toCharArray()) { if (c == '.') count++ }
            val filename: String = if (count > 1) {
                host.substring(host.indexOf(".") + 1, host.lastIndexOf(".")) + ".jpeg"
            } else {
                host.substring(0, host.lastIndexOf(".")) + ".jpeg"
            }
            val imageFile = File(folder, filename)
            // The old file is deleted first, so each host keeps a single icon.
            if (imageFile.exists()) imageFile.delete()
            val outputStream = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun showHome() {
        try {
            recycleScreenshot()
            // The home image and title stand in for a page while the tab shows its home state.
            screenshot = BitmapFactory.decodeResource(requireContext().resources, R.drawable.scren_home)
            title = getString(R.string.home)
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun saveScreenshot(id: String, bitmap: Bitmap) {
        val folderPath = Environment.getExternalStorageDirectory().toString() + File.separator + ".iconView"
        val folder = File(folderPath)
        folder.mkdirs()
        // One file per tab id; the previous screenshot of the tab is deleted and replaced.
        val imageFile = File(folder, "$id.jpeg")
        if (imageFile.exists()) imageFile.delete()
        try {
            val outputStream = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun setScrollListener() {
        // The listener API needs Android M or later; on older systems scrollY stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView?.setOnScrollChangeListener(object : View.OnScrollChangeListener {
                override fun onScrollChange(v: View?, sx: Int, sy: Int, osx: Int, osy: Int) {
                    scrollY = sy
                }
            })
        }
    }

    fun injectVideoScript() {
        // The defined function finds divs whose data-sigil contains inlineVideo, deletes that
        // attribute so each div is handled once, and sets a click handler passing the src and
        // videoID from its data-store JSON to FBDownloader.processVideo. The script then plays the
        // first video element.
        webView?.loadUrl("javascript:(window.prepareVideo = function prepareVideo() { var el = document.querySelectorAll('div[data-sigil]');for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;if(sigil.indexOf('inlineVideo') > -1){delete el[i].dataset.sigil;var jsonData = JSON.parse(el[i].dataset.store);console.log(el[i].dataset.store);el[i].setAttribute('onClick', 'FBDownloader.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");');}}})();document.getElementsByTagName('video')[0].play();")
        // The function is assigned to window.onload and called at once, so it runs now and again
        // when the page finishes loading.
        webView?.loadUrl("javascript:( window.onload=prepareVideo)()")
    }

    // The page's script calls this with the video's source and id, on the bridge's own thread; the
    // list is changed on the main thread, where onLoadResource reads it.
    @JavascriptInterface
    fun processVideo(source: String, videoId: String) {
        // Like the other writers of the list, it clears before adding, so the clicked video
        // becomes the only entry.
        Handler(Looper.getMainLooper()).post {
            videos.clear()
            videos.add(InfoVideo(System.currentTimeMillis(), source, "", currentUrl))
        }
    }

    /**
     * Needed after the view is destroyed, since cached views belong to the old layout.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }

    // looks a view up in the fragment's layout once and keeps it
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A missing or null entry is looked up again, so ids not found earlier are retried on
        // later calls.
        var found = viewCache!![id]
        if (found == null) {
            // Returns null before onCreateView or after onDestroyView, when the fragment has no
            // view.
            val root = view ?: return null
            found = root.findViewById(id)
            viewCache!![id] = found
        }
        return found
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    class Factory {
        /**
         * The tab id is stored under "ids", the key readTabIdArgument and openDelayed read.
         */
        fun newInstance(tabId: String) = BrowserFragment().apply {
            arguments = Bundle().apply { putString("ids", tabId) }
        }
    }
}
