/*
 * Runs the app's main screen, which is a tabbed in-app browser plus a three-page pager chosen from
 * the bottom navigation. Tabs are BrowserFragment instances kept in listTabs and shown one at a
 * time in R.id.fragment, and idStringTag holds the current tab's fragment tag, which addresses the
 * SearchRequest events this class posts on EventBus. Typing in the search field fires a shared
 * TextWatcher that switches the header to editing mode, fetches web suggestions and filters stored
 * history. Code that writes the field itself detaches that watcher first, so no suggestion search
 * starts. Tab, download and badge events come back through @Subscribe methods, which are delivered
 * only between onStart and onStop. openMode and isClearWeb carry screen state between the many
 * visibility switches, and open tabs are saved to Hawk in onStop and rebuilt by loadTab in
 * onCreate.
 */
package com.elvatra.downloader.ui.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.elvatra.downloader.R
import com.elvatra.downloader.entities.History
import com.elvatra.downloader.entities.InfoVideo
import com.elvatra.downloader.entities.StatusWebView
import com.elvatra.downloader.entities.ThumHistory
import com.elvatra.downloader.ui.custom.BottomNavigationViewBehavior
import com.elvatra.downloader.ui.custom.CustomViewPager
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.orhanobut.hawk.Hawk

import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.AppIconAdapter
import unnamed.AppUtils
import unnamed.BackHomePage
import unnamed.BadgersProgress
import unnamed.BrowserFragment
import unnamed.BrowserMenuPopup
import unnamed.ClearDataDialog
import unnamed.ClearHistory
import unnamed.CloseAllPopup
import unnamed.DesktopSite
import unnamed.DownloadListEvent
import unnamed.DownloadPagerAdapter
import unnamed.FinishedVideosFragment
import unnamed.ForwardAlphaFlag
import unnamed.HistoryAdapter
import unnamed.HistoryDao
import unnamed.LinkFailEvent
import unnamed.M3u8SuccessEvent
import unnamed.Mp4SuccessEvent
import unnamed.MultiTabAdapter
import unnamed.NetworkChangeReceiver
import unnamed.OfferDialog
import unnamed.ProcessFragment
import unnamed.RateDialog
import unnamed.RateMessage
import unnamed.SearchRequest
import unnamed.SearchSuggestionAdapter
import unnamed.SearchSuggestionTask
import unnamed.ShowAllVideos
import unnamed.StartupHelper
import unnamed.ThumbLoadTask
import unnamed.UrlRequest
import unnamed.VideoDownloadAdapter
import unnamed.VideoListDialog
import unnamed.VideoSorter

/**
 * The listener interfaces route callbacks from the site icon grid, history rows, tab grid,
 * suggestion list and close-all popup back into this activity. Each callback then updates the
 * shared header and tab state held in the fields below.
 */
class MainActivity : AppCompatActivity(), AttributeSet, AppIconAdapter.Listener,
    HistoryAdapter.HistoryClickListener, MultiTabAdapter.TabActionListener,
    SearchSuggestionAdapter.SuggestionClickListener, CloseAllPopup.CloseAllListener {

    /**
     * Created in onCreate before setupToolbarCallbacks attaches its MenuCallback. The rest of the
     * class turns its back and forward items on and off as the home panel, pages and tabs change.
     */
    private var browserMenu: BrowserMenuPopup? = null
    private var tabAdapter: MultiTabAdapter? = null
    /**
     * Records which overlay the browser page last showed: "itemSearch" for the normal header,
     * "multitab" for the tab grid and "onHistory" for the history list. The website nav item and
     * onResume read it to restore the matching header; any other value, including the initial
     * empty string, leaves the header as it is.
     */
    private var openMode: String = ""
    private var historyRepo: HistoryDao? = null
    private var animNavFadeIn: Animation? = null
    private var animAppFadeIn: Animation? = null
    private var textWatcher: TextWatcher? = null
    private var suggestionTask: SearchSuggestionTask? = null
    /**
     * Timestamp from SystemClock.elapsedRealtime, shared by the rlMulti click, the permission
     * button and the menu's onNewTab. Each of these ignores a tap less than 500 ms after the last
     * accepted one. Because the value is shared, opening the tab grid at 10.0 s and choosing New
     * tab at 10.3 s drops the second tap.
     */
    private var lastClickTime: Long = 0
    private var desktopMode = false
    /**
     * Only ever 0 or 1; 1 marks that the home panel was opened over a loaded page. doSearch,
     * onSuggestionSelected, onHistoryClick and applyUrl read it and reset it, and onForward checks
     * it to choose between returning to that page and going forward in history.
     */
    private var isClearWeb = 0
    private var backPressCount = 0
    /**
     * Tag of the current tab's BrowserFragment in the fragment manager, also used as its
     * back-stack name and as the tab id matched in UrlRequest and DownloadListEvent and sent in
     * SearchRequest. It is empty until the first tab opens, and openNewTab, onTabSelected and
     * onTabClosed keep it in step with currentTab.
     */
    private var idStringTag: String = ""
    private var savedLine: String = ""
    /**
     * Last URL the activity loaded or restored, set by doSearch, suggestions, applyUrl,
     * onTabSelected and loadTab. It is one value for the whole activity, not one per tab, and the
     * final checks in onTabSelected and loadTab read it to decide whether a real page is showing.
     */
    private var currentUrl: String = ""

    /**
     * Videos found on the current tab's page, refilled in place by listDownLoad. The download
     * button's listener captured this same list in setupClickListeners, so the dialog shows
     * whatever the list holds when it is tapped.
     */
    private val videoList = ArrayList<InfoVideo>()
    /**
     * Open tabs in the order they were opened. The tab grid adapter receives this list,
     * saveTabList writes it out, and openNewTab, onTabClosed and onCloseAll change it; the last
     * two also notify the adapter.
     */
    private var listTabs: ArrayList<BrowserFragment>? = ArrayList()
    private val adapterHis = HistoryAdapter(this, this)

    private var listHis: ArrayList<History>? = ArrayList()
    /**
     * History rows that match the current query, at most three, filled by filterHistory and handed
     * to suggestionAdapter together with suggestionList.
     */
    private val listSuggest: ArrayList<History> = ArrayList()
    /**
     * Web suggestions from the latest SearchSuggestionTask; filterHistory clears them when the
     * query becomes empty.
     */
    private val suggestionList = ArrayList<String>()
    private val suggestionAdapter = SearchSuggestionAdapter(this)
    /**
     * Scratch list that saveTabList rebuilds on each onStop before storing it under the Hawk key
     * "tabList".
     */
    private val listStatus = ArrayList<StatusWebView>()
    private val networkChangeReceiver = NetworkChangeReceiver()

    /**
     * Bottom navigation handler. The two download items lock the screen to portrait, show the
     * pager on page 1 or 2 without a scroll animation and set that page's title bar. The settings
     * item opens SettingActivity. The website item returns to the browser, unlocks orientation and
     * restores the tab grid or history header recorded in openMode.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item: MenuItem ->
        when (item.itemId) {
            R.id.navFinished -> {
                attachScrollingBehavior()
                attachNavBehavior()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                findViewById<CustomViewPager>(R.id.container).setVisibility(View.VISIBLE)
                showSearchFragment()
                findViewById<CustomViewPager>(R.id.container).setCurrentItem(2, false)
                showAllVideoFragmentBar()
            }
            R.id.navProccess -> {
                attachScrollingBehavior()
                attachNavBehavior()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                findViewById<CustomViewPager>(R.id.container).setVisibility(View.VISIBLE)
                showSearchFragment()
                findViewById<CustomViewPager>(R.id.container).setCurrentItem(1, false)
                showProcessFragmentBar()
            }
            R.id.navSetting -> {
                val intent = Intent(this@MainActivity, SettingActivity::class.java)
                // SettingActivity receives the pager's current page index, 0 to 2, under
                // "putItem".
                intent.putExtra("putItem", findViewById<CustomViewPager>(R.id.container).getCurrentItem())
                startActivity(intent)
            }
            R.id.navWebsite -> {
                findViewById<AppCompatEditText>(R.id.edtSearch).setCursorVisible(false)
                findViewById<RelativeLayout>(R.id.rlViewSearch).setVisibility(View.VISIBLE)
                setupSearchListeners()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                attachAppBarBehavior()
                // If the home icon panel is up, the pager is hidden so the panel stays in view.
                // Otherwise onSearch decides between the page and the panel based on whether the
                // search field holds text.
                if (findViewById<View>(R.id.rcViewApp).getVisibility() == View.VISIBLE) {
                    showSearchFragment()
                    findViewById<CustomViewPager?>(R.id.container).visibility = View.GONE
                    findViewById<CustomViewPager?>(R.id.container).currentItem = 0
                } else {
                    onSearch()
                    showSearchFragment()
                    findViewById<CustomViewPager?>(R.id.container).currentItem = 0
                }
                when (openMode) {
                    "onHistory" -> {
                        findViewById<View>(R.id.icTabSearch).visibility = View.GONE
                        findViewById<View>(R.id.icHistory).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.rcHistory).visibility = View.VISIBLE
                    }
                    "multitab" -> {
                        findViewById<View>(R.id.icTabSearch).visibility = View.GONE
                        findViewById<View?>(R.id.icNewTab).visibility = View.VISIBLE
                    }
                }
            }
        }
        // Returning false leaves the tapped item unselected in the BottomNavigationView itself;
        // the checked item follows the pager instead, through onPageSelected.
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        listTabs = ArrayList<BrowserFragment>()
        checkPermissions()
        historyRepo = HistoryDao(this)
        browserMenu = BrowserMenuPopup(this)
        // The bars fade in when showAppBarAndNav shows them again.
        animAppFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
        animNavFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)

        // The pager is built here while idStringTag is still empty, so page 0 holds a
        // BrowserFragment created with an empty id. That fragment is separate from the tabs that
        // loadTab later adds to R.id.fragment.
        setupViewPager()

        onSearch()
        hideKeyboard()
        AppUtils.clearIntroFlag(this)

        AppUtils.markIntroSeen(this)
        setupEditorAction()
        setupClickListeners()
        setupToolbarCallbacks()
        setupAppIconRecycler()
        setupSearchWatcher()
        setupSearchRecycler()
        checkPermissions()
        // setupBadgeView must run before updateTabBadge, which looks up tvBadge inside the view
        // that setupBadgeView inflates.
        setupBadgeView()
        updateTabBadge()

        findViewById<BottomNavigationView>(R.id.navView).setItemHorizontalTranslationEnabled(true)
        findViewById<BottomNavigationView>(R.id.navView)
            .setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        findViewById<BottomNavigationView>(R.id.navView).clearAnimation()
        findViewById<CustomViewPager>(R.id.container).clearAnimation()
        setupMultiTabRecycler()
        // Runs after setupSearchWatcher because restoring tabs removes and re-adds textWatcher
        // around each programmatic setText.
        loadTab()
        setupSearchListeners()
        registerNetworkReceiver()

        StartupHelper.start(this)
        showOfferDialog("offer_from_auto_show")
    }

    private fun showOfferDialog(offerFrom: String) {
        OfferDialog(this, Runnable { }).show(offerFrom)
    }

    /**
     * Receives CONNECTIVITY_ACTION broadcasts for the whole time the activity exists. onDestroy
     * unregisters this same receiver instance, which unregisterReceiver requires.
     */
    private fun registerNetworkReceiver() {
        registerReceiver(
            networkChangeReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    private fun unregisterNetworkReceiver() {
        unregisterReceiver(networkChangeReceiver)
    }

    override fun onDestroy() {
        unregisterNetworkReceiver()
        // The history adapter stays on the bus for the activity's life, not beyond it.
        EventBus.getDefault().unregister(adapterHis)
        super.onDestroy()
    }

    /**
     * Called only when the activity handles configuration changes itself instead of being
     * recreated. Landscape hides the nav labels and portrait shows them; both branches set 18 dp
     * icons and a 72 dp bar through AppUtils.dpToPx.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById<BottomNavigationView>(R.id.navView).setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED)
            findViewById<BottomNavigationView>(R.id.navView).itemIconSize = AppUtils.dpToPx(18f)
            findViewById<BottomNavigationView>(R.id.navView).layoutParams.height = AppUtils.dpToPx(72f)
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById<BottomNavigationView>(R.id.navView).setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED)
            findViewById<BottomNavigationView>(R.id.navView).itemIconSize = AppUtils.dpToPx(18f)
            findViewById<BottomNavigationView>(R.id.navView).layoutParams.height = AppUtils.dpToPx(72f)
        }
    }

    private var mBadgeViewItems: View? = null
    /**
     * Inflates item_badge into the second nav item, which is child 1 of the
     * BottomNavigationMenuView that sits at child 0 of the nav view. With attachToRoot true,
     * inflate returns the item view itself, so mBadgeViewItems is that item and tvBadge is found
     * inside it.
     */
    private fun setupBadgeView(): View? {
        val menuView = findViewById<BottomNavigationView>(R.id.navView)
            .getChildAt(0) as BottomNavigationMenuView
        val itemView = menuView.getChildAt(1) as BottomNavigationItemView
        mBadgeViewItems = LayoutInflater.from(this)
            .inflate(R.layout.item_badge, itemView, true)
        return mBadgeViewItems
    }

    /**
     * Shows the size of VideoDownloadAdapter.downloadTabs on the badge; for example, 3 entries
     * show "3". With 0 entries the badge is hidden and its old text is kept. updateBadges does the
     * same from an event's count.
     */
    private fun updateTabBadge() {
        val count = VideoDownloadAdapter.downloadTabs.size
        if (count > 0) {
            if (mBadgeViewItems != null) {
                val badge = mBadgeViewItems!!.findViewById<TextView>(R.id.tvBadge)
                badge?.visibility = View.VISIBLE
            }
            mBadgeViewItems?.findViewById<TextView>(R.id.tvBadge)!!.text = count.toString()
        } else {
            if (mBadgeViewItems != null) {
                val badge = mBadgeViewItems!!.findViewById<TextView>(R.id.tvBadge)
                badge?.visibility = View.GONE
            }
        }
    }

    private fun setupSearchRecycler() {
        findViewById<RecyclerView>(R.id.rcSearch).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rcSearch).adapter = suggestionAdapter
    }

    /**
     * Two-column grid of tab cards. The adapter reports back through this activity as its
     * TabActionListener, in onTabSelected and onTabClosed.
     */
    private fun setupMultiTabRecycler() {
        findViewById<RecyclerView>(R.id.rcMultiTab).setHasFixedSize(true)
        tabAdapter = MultiTabAdapter(this, listTabs!!)
        tabAdapter?.setListener(this)
        findViewById<RecyclerView>(R.id.rcMultiTab).layoutManager =
            GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.rcMultiTab).adapter = tabAdapter
    }

    /**
     * Wires every header and panel button once from onCreate. Several clicks use currentTab!!, so
     * they expect a tab to exist; loadTab opens at least one before any click can arrive.
     */
    private fun setupClickListeners() {
        showDownloadButton(videoList)

        findViewById<RelativeLayout>(R.id.rlMulti).setOnClickListener { v: View? ->
            if (SystemClock.elapsedRealtime() - lastClickTime >= 500) {
                currentTab!!.pauseMedia()
                lastClickTime = SystemClock.elapsedRealtime()
                openMode = "multitab"
                resetNewTabView()
                tabAdapter?.notifyDataSetChanged()
                findViewById<FrameLayout>(R.id.fragment).setVisibility(View.GONE)
                findViewById<RecyclerView>(R.id.rcMultiTab).setVisibility(View.VISIBLE)
                findViewById<RecyclerView>(R.id.rcHistory).setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.viewTemp).setVisibility(View.GONE)
                findViewById<RecyclerView>(R.id.rcMultiTab).scrollToPosition(
                    tabAdapter?.selectTab(
                        idStringTag
                    )!!
                )
                ViewAnimator.animate(findViewById<RecyclerView>(R.id.rcMultiTab))
                    .scale((0.98f), (1f)).alpha(.7f, 1f).duration(150).start()
            }
            // Runs on every tap, including a debounced one, and hides the keyboard using rlMulti's
            // window token.
            hideSearchKeyboardFromMulti()
        }

        // The new tab's id is the current wall-clock time in milliseconds as a string, and it
        // becomes the fragment's tag and back-stack name.
        findViewById<LinearLayout>(R.id.btnNewTab).setOnClickListener { v: View? ->
            val id = System.currentTimeMillis()
            openTab(id.toString())
        }

        // Leaving the tab grid without choosing a tab returns to the current tab as it was.
        // viewTemp stays hidden when the home panel is showing.
        findViewById<ImageView>(R.id.imvBackTab)
            .setOnClickListener { v: View? ->
                hideMultiTab();showSearchFragment()
                if (findViewById<View>(R.id.rcViewApp).getVisibility() == View.VISIBLE) {
                    findViewById<RelativeLayout>(R.id.viewTemp).setVisibility(View.GONE)
                }
                openMode = "itemSearch"
                attachAppBarBehavior()
            }

        findViewById<ImageView>(R.id.btnShowMenu)
            .setOnClickListener { v: View? ->
                browserMenu!!.show()
            }

        findViewById<ImageView>(R.id.imgBackHistory)
            .setOnClickListener { v: View? ->
                showSearchFragment()
                onSearch()
                (findViewById<TextView>(R.id.txtNoHistory))?.text = ""
                openMode = "itemSearch"
            }

        findViewById<TextView>(R.id.txtClear)
            .setOnClickListener { v: View? ->
                ClearDataDialog(this).selectAction(
                    0, "", "clearHistory"
                ).show()
            }

        findViewById<ImageView>(R.id.btnCloseText)
            .setOnClickListener { v: View? ->
                findViewById<AppCompatEditText>(R.id.edtSearch).setText("")
                findViewById<AppCompatEditText>(R.id.edtSearch)
                    .setCursorVisible(true)
            }

        // Cancel leaves editing mode. The header returns to its browsing state, and the field gets
        // an empty string if the home panel is up, or the current tab's search text otherwise.
        findViewById<TextView>(R.id.btnCancel)
            .setOnClickListener { v: View? ->
                showSearchState()
                findViewById<RelativeLayout>(R.id.rlViewSearch)
                    .setVisibility(View.VISIBLE)
                // The watcher is detached around setText because any text change would otherwise
                // run onSearchEnabled, which reopens the suggestion panel, and start a
                // SearchSuggestionTask. The same remove, set, add pattern is used wherever the
                // code writes the field itself.
                findViewById<AppCompatEditText>(R.id.edtSearch)
                    .removeTextChangedListener(textWatcher)
                if (findViewById<View>(R.id.rcViewApp).getVisibility() == View.VISIBLE) {
                    findViewById<AppCompatEditText>(R.id.edtSearch).setText("")
                    findViewById<RelativeLayout>(R.id.viewTemp)
                        .setVisibility(View.GONE)
                } else {
                    findViewById<AppCompatEditText>(R.id.edtSearch)
                        .setText(currentTab?.getSearchText())
                }
                findViewById<AppCompatEditText>(R.id.edtSearch)
                    .addTextChangedListener(textWatcher)
                hideKeyboard()
                attachAppBarBehavior()
                findViewById<AppCompatEditText>(R.id.edtSearch).setCursorVisible(false)
                setupSearchListeners()
            }

        // If the last permission result said the request can no longer be shown
        // (permissionDenied), the button opens this app's details page in system settings.
        // Otherwise it asks again through checkPermissions.
        findViewById<TextView>(R.id.btnCheckPer)
            .setOnClickListener { v: View? ->
                if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
                    return@setOnClickListener
                }
                lastClickTime = SystemClock.elapsedRealtime()
                if (permissionDenied) {
                    intent = Intent()
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts(
                        "package", packageName, null
                    )
                    intent.setData(uri)
                    // When the user comes back from settings, the permission is rechecked in
                    // onRestart rather than through an activity result.
                    startActivityForResult(intent, 2)
                } else {
                    checkPermissions()
                }
            }

        findViewById<ImageView>(R.id.imvIcon)
            .setOnClickListener { view: View? ->
                currentTab!!.clearWebView()
            }

        findViewById<LottieAnimationView>(R.id.ltAppAds).setOnClickListener { view: View? ->
            openAdFullScreen()
        }

        findViewById<LottieAnimationView>(R.id.ltAdsPer).setOnClickListener { view: View? ->
            openAdFullScreen()
        }

        findViewById<ImageView>(R.id.btnRemoveAll).setOnClickListener { v: View? ->
            CloseAllPopup(this, this).showPopup()
        }
    }

    /**
     * Both Lottie views open AdFullScreenActivity with the same fixed extras.
     */
    private fun openAdFullScreen() {
        val intent1 = Intent(this, AdFullScreenActivity::class.java)
        intent1.putExtra("key_ad", "ad_trigger")
        intent1.putExtra("backads", "backads")
        startActivity(intent1)
    }

    /**
     * Creates a BrowserFragment tagged id and hides the previous tab's fragment if idStringTag
     * finds one. It adds the new fragment to R.id.fragment with a back-stack entry named id and
     * makes it current. The new tab starts on the home icon panel, with the fragment container
     * hidden, an empty search field and the search icon. It is appended to listTabs and the tab
     * count text is updated.
     */
    private fun openNewTab(id: String) {
        openMode = "itemSearch"
        browserMenu?.setBackEnabled(false)
        findViewById<AppCompatEditText>(R.id.edtSearch).setCursorVisible(false)
        attachScrollingBehavior()
        attachNavBehavior()
        currentTab = BrowserFragment.factory.newInstance(id)
        findViewById<RelativeLayout>(R.id.viewTemp).setVisibility(View.GONE)
        // For the first tab idStringTag is still empty, so no fragment is hidden.
        if (idStringTag.isNotEmpty()) {
            val fragment = supportFragmentManager.findFragmentByTag(idStringTag)
            if (fragment != null) {
                supportFragmentManager.beginTransaction().hide(fragment).commit()
            }
        }
        supportFragmentManager.beginTransaction().add(R.id.fragment, currentTab!!, id)
            .addToBackStack(id).commit()
        idStringTag = id
        listTabs!!.add(currentTab!!)
        findViewById<TextView>(R.id.txtTabCount).text = listTabs!!.size.toString()
        findViewById<View>(R.id.rcViewApp).setVisibility(View.VISIBLE)
        findViewById<FrameLayout>(R.id.fragment).setVisibility(View.GONE)

        if (listTabs!!.size > 0) {
            findViewById<RelativeLayout>(R.id.rlMulti).setVisibility(View.VISIBLE)
        }
        // The field is cleared only if it holds text, with the watcher detached so clearing it
        // starts no suggestion search.
        if (findViewById<AppCompatEditText>(R.id.edtSearch).length() > 0) {
            findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
            findViewById<AppCompatEditText>(R.id.edtSearch).setText("")
            findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
        }
        findViewById<ImageView>(R.id.imvIcon).setImageResource(R.drawable.ic_search)
    }

    /**
     * Pages 0 to 2 are a BrowserFragment, ProcessFragment and FinishedVideosFragment. Their
     * indices match the setCurrentItem calls in the nav listener, onResume and showAllVideo.
     */
    private fun setupViewPager() {
        val adapter: DownloadPagerAdapter = DownloadPagerAdapter(supportFragmentManager)
        adapter.addFragment(BrowserFragment.factory.newInstance(idStringTag), "")
        adapter.addFragment(ProcessFragment(), "")
        adapter.addFragment(FinishedVideosFragment(), "")
        findViewById<CustomViewPager>(R.id.container).setAdapter(adapter)
        // With three pages, a limit of 3 keeps every page's fragment alive while switching between
        // them.
        findViewById<CustomViewPager>(R.id.container).offscreenPageLimit = 3
        findViewById<CustomViewPager>(R.id.container).setPagingoffset(3)
        findViewById<CustomViewPager>(R.id.container)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int, positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // Keeps the bottom navigation in step with the pager. It unchecks the item checked
                // by the previous selection, or item 0 on the first one, and checks the menu item
                // with the same index as the page; for example, page 2 checks item 2.
                override fun onPageSelected(position: Int) {
                    if (prevMenuItem != null) {
                        prevMenuItem!!.setChecked(false)
                    } else {
                        findViewById<BottomNavigationView>(R.id.navView).getMenu().getItem(0).isChecked = false
                    }
                    findViewById<BottomNavigationView>(R.id.navView).menu.getItem(position).isChecked = true
                    prevMenuItem = findViewById<BottomNavigationView>(R.id.navView).menu.getItem(position)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
    }

    /**
     * Restores the header for the current pager page, since another activity may have been on top.
     * Page 0 only reapplies the grid or history header named by openMode; pages 1 and 2 show the
     * pager again with their title bar.
     */
    override fun onResume() {
        Log.d("onResume", "onResume")
        super.onResume()
        updateTabBadge()
        when (findViewById<CustomViewPager>(R.id.container).getCurrentItem()) {
            0 -> if (openMode == "onHistory") {
                findViewById<View>(R.id.icTabSearch).visibility = View.GONE
                findViewById<View?>(R.id.icHistory).visibility = View.VISIBLE
            } else if (openMode == "multitab") {
                findViewById<View>(R.id.icTabSearch).visibility = View.GONE
                findViewById<View?>(R.id.icNewTab).visibility = View.VISIBLE
            }
            1 -> {
                findViewById<CustomViewPager>(R.id.container).setVisibility(View.VISIBLE)
                showSearchFragment()
                findViewById<CustomViewPager>(R.id.container).setCurrentItem(1, false)
                showProcessFragmentBar()
            }
            2 -> {
                findViewById<CustomViewPager>(R.id.container).visibility = View.VISIBLE
                showSearchFragment()
                findViewById<CustomViewPager>(R.id.container).setCurrentItem(2, false)
                showAllVideoFragmentBar()
            }
        }
    }

    /**
     * Header for pager page 1: icFrag with the process icon and title, with the tab controls
     * hidden.
     */
    private fun showProcessFragmentBar() {
        findViewById<View>(R.id.icFrag).visibility = View.VISIBLE
        findViewById<View>(R.id.icNewTab).visibility = View.GONE
        findViewById<View>(R.id.icTabSearch).visibility = View.GONE
        findViewById<ImageView>(R.id.imvIconFrag).setImageResource(R.drawable.ic_tab_proccess)
        findViewById<TextView>(R.id.txtAppFrag).setText(R.string.title_process)
    }

    private fun showAllVideoFragmentBar() {
        findViewById<View>(R.id.icFrag).visibility = View.VISIBLE
        findViewById<View>(R.id.icNewTab).visibility = View.GONE
        findViewById<View>(R.id.icTabSearch).visibility = View.GONE
        findViewById<ImageView>(R.id.imvIconFrag).setImageResource(R.drawable.ic_tab_list)
        findViewById<TextView>(R.id.txtAppFrag).setText(R.string.all_video)
    }

    /**
     * Header used while the tab grid is open, where only icNewTab shows.
     */
    private fun resetNewTabView() {
        findViewById<View>(R.id.icNewTab).visibility = View.VISIBLE
        findViewById<View>(R.id.icTabSearch).visibility = View.GONE
        findViewById<View>(R.id.icFrag).visibility = View.GONE
        findViewById<View>(R.id.icHistory).visibility = View.GONE
    }

    /**
     * Changes only header visibility: icTabSearch shows, and icFrag, icNewTab and icHistory are
     * hidden. No fragment is shown or hidden.
     */
    private fun showSearchFragment() {
        findViewById<View>(R.id.icFrag).visibility = View.GONE
        findViewById<View>(R.id.icNewTab).visibility = View.GONE
        findViewById<View>(R.id.icTabSearch).visibility = View.VISIBLE
        findViewById<View>(R.id.icHistory).visibility = View.GONE
    }

    /**
     * Shows the tab's page area unless the search field is empty, in which case the home icon
     * panel shows instead. For example, with an empty field rcViewApp becomes visible and
     * R.id.fragment ends up GONE; with "abc" the fragment stays visible. The pager and history
     * list are hidden in both cases.
     */
    private fun onSearch() {
        findViewById<CustomViewPager>(R.id.container).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fragment).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rcHistory).visibility = View.GONE
        if (findViewById<AppCompatEditText>(R.id.edtSearch).text.toString().isEmpty()) {
            findViewById<View>(R.id.rcViewApp).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fragment).visibility = View.GONE
        }
    }

    private fun hideMultiTab() {
        findViewById<RecyclerView?>(R.id.rcMultiTab).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fragment).visibility = View.VISIBLE
        findViewById<RecyclerView?>(R.id.rcHistory).visibility = View.GONE
    }

    /**
     * Sets the window to keep the soft keyboard hidden and, if some view has focus, hides the
     * keyboard for that view's window. With nothing focused, only the input mode changes.
     */
    private fun hideKeyboard() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        currentFocus?.let {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * SHOW_FORCED toggling opens the keyboard when it is hidden and closes it when it is shown.
     */
    private fun toggleKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * Only the keyboard's Done action starts a search. Returning false for other actions lets the
     * field handle them normally.
     */
    private fun setupEditorAction() {
        findViewById<AppCompatEditText>(R.id.edtSearch).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doSearch()
                    handled = true
                }
                return handled
            }
        })
    }

    /**
     * Converts the field text with AppUtils.toSearchOrUrl. Unless the result contains "youtube",
     * it shows the result, switches the header to the browsing state and posts a SearchRequest for
     * the current tab. The watcher is detached first so writing currentUrl back into the field
     * starts no suggestion search, and both branches reattach it.
     */
    private fun doSearch() {
        attachAppBarBehavior()
        browserMenu?.setBackEnabled(true)
        findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
        currentUrl = AppUtils.toSearchOrUrl(
            findViewById<AppCompatEditText>(R.id.edtSearch).text.toString()
        )

        // A URL containing "youtube" is not loaded; a toast shows and the field keeps the typed
        // text.
        if (currentUrl.contains("youtube")) {
            Toast.makeText(this, getString(R.string.closeYoutube), Toast.LENGTH_LONG).show()
            findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
        } else {
            findViewById<AppCompatEditText>(R.id.edtSearch).setText(currentUrl)
            findViewById<ImageView>(R.id.imvIcon).setImageResource(R.drawable.ic_lock_fav)
            AppUtils.fadeIn(findViewById<RelativeLayout>(R.id.rlMulti))
            showTabBar()
            updateSearchIcon(findViewById<AppCompatEditText>(R.id.edtSearch).text.toString())
            if (isClearWeb != 0) {
                // A nonzero isClearWeb, set by onHome and onBackHome while the home panel
                // covers a page, sends the request with mode "web" once; it is then reset to 0, as
                // onForward does, so the tab's later pages keep its history.
                EventBus.getDefault().post(SearchRequest(idStringTag, currentUrl, "web"))
                isClearWeb = 0
            } else {
                EventBus.getDefault().post(SearchRequest(idStringTag, currentUrl, ""))
            }
            findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
            hideKeyboard()
            findViewById<AppCompatEditText>(R.id.edtSearch).setCursorVisible(false)
            findViewById<RelativeLayout>(R.id.rlViewSearch)
                .setVisibility(View.VISIBLE)
            setupSearchListeners()
        }
    }

    private fun hideSearchKeyboardFromMulti() {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<RelativeLayout>(R.id.rlMulti).windowToken, 0)
    }

    /**
     * Header state while a page is shown: the tab button, address icon and menu are visible, the
     * editing controls and suggestion panel are hidden, and the page container covers the home
     * panel.
     */
    private fun showTabBar() {
        findViewById<RelativeLayout>(R.id.rlMulti).visibility = View.VISIBLE
        findViewById<View>(R.id.rcViewApp).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fragment).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.btnTab).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.imvIcon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.btnShowMenu).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.btnCloseText).visibility = View.GONE
        findViewById<TextView>(R.id.btnCancel).visibility = View.GONE
        findViewById<View>(R.id.rlSearch).visibility = View.GONE
    }

    /**
     * Connects the browser menu's actions. Most of them act on currentTab!!, so they assume a tab
     * exists.
     */
    private fun setupToolbarCallbacks() {
        browserMenu!!.setCallback(object : BrowserMenuPopup.MenuCallback {
            override fun onNewTab() {
                val currentClickTime = SystemClock.elapsedRealtime()
                // Shares the 500 ms debounce with the other click paths through lastClickTime.
                if (currentClickTime - lastClickTime < 500) {
                    return
                } else {
                    lastClickTime = SystemClock.elapsedRealtime()
                    currentTab!!.pauseMedia()
                    openTab(System.currentTimeMillis().toString())
                }
            }

            // When the home panel covers a loaded page, Forward returns to that page and restores the
            // text saved by showCurrentTabPanel. Otherwise the tab goes forward in its history.
            override fun onForward() {
                if (isClearWeb != 0) {
                    // If isClearWeb is set but the home panel is no longer visible, the code falls
                    // through to goForwardIfTab as if the flag were clear, and the flag stays set.
                    if (findViewById<View>(R.id.rcViewApp).visibility == View.VISIBLE) {
                        showTabBar()
                        currentTab!!.markInactive()
                        isClearWeb = 0
                        browserMenu?.setBackEnabled(true)
                        currentTab!!.clearShowingHome()
                        findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
                        findViewById<AppCompatEditText>(R.id.edtSearch).setText(savedLine)
                        findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
                        findViewById<ImageView>(R.id.imvIcon).setImageResource(R.drawable.ic_lock_fav)
                        updateSearchIcon(findViewById<AppCompatEditText>(R.id.edtSearch).text.toString())
                        return
                    }
                }
                currentTab!!.view!!.requestFocus()
                currentTab!!.goForwardIfTab(idStringTag)
            }

            // Switches to the history list and sets openMode to "onHistory". The list is filled
            // only after ThumbLoadTask delivers the thumbnails, when showHistoryList reads the
            // history from HistoryDao.
            override fun onHistory() {
                findViewById<RelativeLayout>(R.id.viewTemp).visibility = View.GONE
                openMode = "onHistory"
                findViewById<View>(R.id.icHistory).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.rcHistory).visibility = View.VISIBLE
                findViewById<View>(R.id.rcMultiTab).visibility = View.GONE
                findViewById<View>(R.id.icNewTab).visibility = View.GONE
                findViewById<View>(R.id.icTabSearch).visibility = View.GONE
                attachScrollingBehavior()
                attachNavBehavior()
                ThumbLoadTask(object : ThumbLoadTask.ThumbsCallback {
                    override fun onThumbsLoaded(listsThum: ArrayList<ThumHistory>) {
                        showHistoryList(listsThum)
                    }
                }).execute()
            }

            override fun onDesktopToggled(isRequestDesktop: Boolean) {
                EventBus.getDefault().post(DesktopSite("desktopsize", isRequestDesktop))
            }

            override fun onReload() {
                currentTab!!.getView()!!.requestFocus()
                currentTab!!.reloadPage()
            }

            // With the page showing, a hidden app bar is restored with an empty field before the
            // tab handles back. With the home panel showing, the tab goes back only if it can.
            override fun onBack() {
                if (findViewById<FrameLayout>(R.id.fragment).visibility == View.VISIBLE) {
                    if (findViewById<AppBarLayout>(R.id.abWeb).getVisibility() == View.GONE) {
                        findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
                        findViewById<AppCompatEditText>(R.id.edtSearch).setText("")
                        findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
                        showAppBarAndNav()
                    }
                    currentTab!!.onBackPressed()
                } else {
                    currentTab!!.getView()!!.requestFocus()
                    currentTab?.goBackIfPossible()
                }
            }

            override fun onHome() {
                isClearWeb = 1
                currentTab!!.view!!.requestFocus()
                showCurrentTabPanel()
            }

            // Copy and share act only while the page container is visible, not over the home panel
            // or tab grid.
            override fun onCopyLink() {
                if (findViewById<FrameLayout>(R.id.fragment).visibility == View.VISIBLE) {
                    AppUtils.copyToClipboard(this@MainActivity, currentTab!!.webViewUrl!!)
                    Toast.makeText(this@MainActivity, R.string.copy_copied, Toast.LENGTH_LONG).show()
                }
            }

            override fun onShare() {
                if (findViewById<FrameLayout>(R.id.fragment).visibility == View.VISIBLE) {
                    AppUtils.shareLink(this@MainActivity, currentTab!!.webViewUrl)
                }
            }
        })
    }

    /**
     * Saves the current search text in savedLine before clearing the field. onForward puts that text
     * back when the user leaves the home panel.
     */
    private fun showCurrentTabPanel() {
        // Enabling Forward here is what lets the menu's onForward bring the page back.
        browserMenu?.setForwardEnabled(true)
        savedLine = currentTab!!.getSearchText()
        findViewById<View>(R.id.rcViewApp).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlMulti).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fragment).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rcHistory).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.viewTemp).visibility = View.GONE
        // markActive here pairs with the markInactive call in onForward when the panel is left
        // again.
        currentTab!!.markActive()
        findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
        findViewById<AppCompatEditText>(R.id.edtSearch).setText("")
        findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
        findViewById<ImageView>(R.id.imvIcon).setImageResource(R.drawable.ic_search)
    }

    /**
     * Hides the grid, history, tab button and both content areas before openNewTab, so a tab
     * opened from the grid or the menu starts from a clean header.
     */
    private fun openTab(id: String) {
        showSearchFragment()
        hideMultiTab()
        findViewById<RelativeLayout>(R.id.rlMulti).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fragment).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rcHistory).visibility = View.GONE
        openNewTab(id)
    }

    /**
     * UrlRequest updates the field only for the current tab. While the home panel covers that tab,
     * the field is kept empty instead of showing the tab's URL.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUrl(event: UrlRequest) {
        if (idStringTag == event.tabId) {
            if (findViewById<View>(R.id.rcViewApp).visibility == View.VISIBLE) {
                findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
                findViewById<AppCompatEditText>(R.id.edtSearch).setText("")
                findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
            } else {
                findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
                findViewById<AppCompatEditText>(R.id.edtSearch).setText(event.url)
                findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
                updateSearchIcon(event.url)
            }
        }
    }

    /**
     * Makes the same switch as the navFinished item, without locking orientation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showAllVideo(event: ShowAllVideos) {
        attachScrollingBehavior()
        attachNavBehavior()
        findViewById<CustomViewPager>(R.id.container).visibility = View.VISIBLE
        showSearchFragment()
        findViewById<CustomViewPager>(R.id.container).setCurrentItem(2, false)
        showAllVideoFragmentBar()
    }

    private fun showDownloadButton(videos: ArrayList<InfoVideo>) {
        findViewById<TextView>(R.id.txtDownload).setOnClickListener { view ->
            VideoListDialog(this@MainActivity).showVideos(videos).show()
        }
    }

    /**
     * Replaces the nav view's behavior with one tied to viewTemp, which listDownLoad shows when
     * videos are found. A later attachNavBehavior call replaces it with a behavior that has no
     * dependent view.
     */
    private fun attachTempViewBehavior() {
        val params = findViewById<BottomNavigationView>(R.id.navView)
            .layoutParams as CoordinatorLayout.LayoutParams
        val behavior = BottomNavigationViewBehavior<View>(this, this)
        params.behavior = behavior.setDependentView(findViewById<RelativeLayout>(R.id.viewTemp)!!)
    }

    /**
     * Each call replaces whatever behavior abWeb had. Callers alternate this one with
     * attachAppBarBehavior as the screen moves between the pager, history or editing states and a
     * loaded page.
     */
    private fun attachScrollingBehavior() {
        val params = findViewById<AppBarLayout>(R.id.abWeb).layoutParams as CoordinatorLayout.LayoutParams
        params.behavior = AppBarLayout.ScrollingViewBehavior()
    }

    private fun attachNavBehavior() {
        val params = findViewById<BottomNavigationView>(R.id.navView)
            .layoutParams as CoordinatorLayout.LayoutParams
        params.behavior = BottomNavigationViewBehavior<View>(this, this)
    }

    private fun attachAppBarBehavior() {
        val params = findViewById<AppBarLayout>(R.id.abWeb).layoutParams as CoordinatorLayout.LayoutParams
        params.behavior = AppBarLayout.Behavior()
    }

    /**
     * Badge update from a BadgersProgress event. m3u8Success and onUpdatevideo post this event
     * with the size of VideoDownloadAdapter.downloadTabs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateBadges(event: BadgersProgress) {
        if (event.count > 0) {
            if (mBadgeViewItems != null) {
                val badge = mBadgeViewItems!!.findViewById<TextView>(R.id.tvBadge)
                badge?.visibility = View.VISIBLE
            }
            mBadgeViewItems?.findViewById<TextView>(R.id.tvBadge)!!.text = event.count.toString()
        } else {
            if (mBadgeViewItems != null) {
                val badge = mBadgeViewItems!!.findViewById<TextView>(R.id.tvBadge)
                badge?.visibility = View.GONE
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearHistory(event: ClearHistory) {
        (findViewById<TextView>(R.id.txtNoHistory))?.text = getString(R.string.no_history)
    }

    /**
     * Closes the activity when a RateMessage carries "ratefinish", the same string that
     * onBackPressed configures RateDialog with.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: RateMessage) {
        if (event.message == "ratefinish") {
            finish()
        }
    }

    /**
     * Only results for the current tab count, and only while its page is visible. The videos are
     * copied into videoList, sorted by VideoSorter and announced in viewTemp. An empty result
     * hides viewTemp no matter which tab sent it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun listDownLoad(event: DownloadListEvent) {
        if (event.videos.size > 0) {
            if (findViewById<FrameLayout>(R.id.fragment).visibility == View.VISIBLE && idStringTag == event.tabId) {
                videoList.clear()
                videoList.addAll(event.videos)
                VideoSorter.sort(videoList)
                findViewById<RelativeLayout>(R.id.viewTemp).visibility = View.VISIBLE
                attachTempViewBehavior()
                // Singular below two: 1 video gives "Found 1 video" and 3 give "Found 3 videos".
                if (event.videos.size < 2) {
                    findViewById<TextView>(R.id.txtFoundVideo).text = "Found " + videoList.size + " video"
                } else {
                    findViewById<TextView>(R.id.txtFoundVideo).text = "Found " + videoList.size + " videos"
                }
                if (findViewById<RelativeLayout>(R.id.viewTemp).visibility == View.GONE) {
                    attachScrollingBehavior()
                    attachNavBehavior()
                    attachAppBarBehavior()
                }
            }
        } else {
            findViewById<RelativeLayout>(R.id.viewTemp).visibility = View.GONE
        }
    }

    /**
     * A "backHome" action gets the same panel as the menu's Home. Back is disabled and Forward
     * enabled so onForward can return to the page, and hidden bars are shown again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBackHome(event: BackHomePage) {
        if (event.action == "backHome") {
            showCurrentTabPanel()
            isClearWeb = 1
            browserMenu?.setBackEnabled(false)
            browserMenu?.setForwardEnabled(true)
            findViewById<RelativeLayout>(R.id.viewTemp).visibility = View.GONE
            attachScrollingBehavior()
            attachNavBehavior()
            if (findViewById<AppBarLayout>(R.id.abWeb).visibility == View.GONE) {
                showAppBarAndNav()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onForwardAlpha(event: ForwardAlphaFlag) {
        browserMenu!!.setForwardEnabled(event.enabled)
    }

    /**
     * Starts the fade-ins before making the bars visible, then reattaches the nav listener.
     */
    private fun showAppBarAndNav() {
        findViewById<AppBarLayout>(R.id.abWeb)
            .startAnimation(animAppFadeIn)
        findViewById<BottomNavigationView>(R.id.navView)
            .startAnimation(animNavFadeIn)
        findViewById<AppBarLayout>(R.id.abWeb).visibility = View.VISIBLE
        findViewById<BottomNavigationView>(R.id.navView).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlMulti).isEnabled = true
        findViewById<ImageView>(R.id.btnShowMenu).isClickable = true
        findViewById<BottomNavigationView>(R.id.navView)
            .setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    /**
     * Called through TabActionListener when a tab is chosen. It leaves the old tab, makes id
     * current, and either shows its home panel (forceShowHome) or hides every tab fragment, shows
     * the chosen one and puts its link in the field. The check at the end shows the home panel
     * unless both currentUrl and the field hold something other than empty, "about:blank" or
     * "null".
     */
    override fun onTabSelected(
        i: Int, link: String?, canGoBack: Boolean, canGoForward: Boolean,
        id: String, forceShowHome: Boolean
    ) {
        currentTab!!.leaveTab()
        findViewById<AppCompatEditText>(R.id.edtSearch).requestFocus()
        findViewById<RelativeLayout>(R.id.rlViewSearch).setVisibility(View.VISIBLE)
        setupSearchListeners()
        openMode = "itemSearch"
        idStringTag = id
        desktopMode = canGoBack
        if (forceShowHome) {
            findViewById<RelativeLayout>(R.id.viewTemp).visibility = View.GONE
            findViewById<FrameLayout>(R.id.fragment).visibility = View.GONE
            showSearchFragment()
            findViewById<View>(R.id.rcViewApp).visibility = View.VISIBLE
            findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
            findViewById<AppCompatEditText>(R.id.edtSearch).setText("")
            findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
            findViewById<View>(R.id.rcMultiTab).visibility = View.GONE
        } else {
            // viewTemp comes back only if videos are held and the page was visible before this
            // switch.
            if (videoList.size > 0 && findViewById<FrameLayout>(R.id.fragment).visibility == View.VISIBLE) {
                findViewById<RelativeLayout>(R.id.viewTemp).visibility = View.VISIBLE
            }
            findViewById<View>(R.id.rcMultiTab).visibility = View.GONE
            findViewById<FrameLayout>(R.id.fragment).visibility = View.VISIBLE
            findViewById<View>(R.id.rcViewApp).visibility = View.GONE
            showSearchFragment()
            ViewAnimator.animate(findViewById<FrameLayout>(R.id.fragment))
                .scale(0.8f, 1f)
                .duration(0)
                .start()
            // The chosen tab is looked up by its tag; show(fragment!!) below throws
            // NullPointerException if no fragment carries that tag.
            val fragment = supportFragmentManager.findFragmentByTag(id)
            currentTab = fragment as BrowserFragment?
            for (tab in listTabs!!) {
                supportFragmentManager.beginTransaction().hide(tab).commit()
            }
            supportFragmentManager.beginTransaction().show(fragment!!).commit()
            setForwardEnabled(canGoForward)
            browserMenu?.setBackEnabled(true)
            findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
            findViewById<AppCompatEditText>(R.id.edtSearch).setText(link)
            findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
            // A link passed as the text "null" is treated as no page: the home panel and search
            // icon come back and the field is emptied.
            if (link == "null") {
                showSearchFragment()
                hideMultiTab()
                findViewById<ImageView>(R.id.imvIcon).setImageResource(R.drawable.ic_search)
                findViewById<View>(R.id.rcViewApp).visibility = View.VISIBLE
                findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
                findViewById<AppCompatEditText>(R.id.edtSearch).setText("")
                findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
            }
            // Scans the Hawk-saved tab states for this id. If the tab's fragment still reports
            // empty search text, its saved link is put in the field and reopened through
            // openDelayed at the saved scroll position.
            var ii = 0
            while (ii < getTabStates().size) {
                if (getTabStates()[ii].idTab == id) {
                    if (currentTab!!.getSearchText().isEmpty()) {
                        currentTab?.clearShowingHome()
                        findViewById<AppCompatEditText>(R.id.edtSearch)
                            .removeTextChangedListener(textWatcher)
                        currentUrl = getTabStates()[ii].link
                        findViewById<AppCompatEditText>(R.id.edtSearch).setText(currentUrl)
                        findViewById<ImageView>(R.id.imvIcon)
                            .setImageResource(R.drawable.ic_lock_fav)
                        updateSearchIcon(findViewById<AppCompatEditText>(R.id.edtSearch).text.toString())
                        AppUtils.fadeIn(findViewById<View>(R.id.rlMulti))
                        showTabBar()
                        currentTab?.openDelayed(
                            getTabStates()[ii].idTab,
                            currentUrl,
                            getTabStates()[ii].position.toFloat()
                        )
                        findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
                        hideKeyboard()
                    }
                }
                ii++
            }
        }
        if (currentUrl != "about:blank" && currentUrl.isNotEmpty() && findViewById<AppCompatEditText>(
                R.id.edtSearch
            ).text.toString().isNotEmpty() &&
            ((findViewById<AppCompatEditText>(R.id.edtSearch)).text.toString() != "about:blank") &&
            ((findViewById<AppCompatEditText>(R.id.edtSearch)).text.toString() != "null")
        ) {
            return
        } else {
            findViewById<View>(R.id.rcViewApp).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fragment).visibility = View.GONE
            findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
            findViewById<AppCompatEditText>(R.id.edtSearch).setText("")
            findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
        }
    }

    private fun setForwardEnabled(enabled: Boolean) {
        browserMenu?.setForwardEnabled(enabled)
    }

    /**
     * Removes every tab fragment by its tabId, empties listTabs and opens one fresh tab, so the
     * grid is never left empty.
     */
    override fun onCloseAll() {
        var i = 0
        while (i < listTabs!!.size) {
            val fragment = supportFragmentManager.findFragmentByTag(listTabs!![i].tabId)
            val tab = fragment as BrowserFragment
            supportFragmentManager.beginTransaction().remove(tab).commit()
            i++
        }
        listTabs!!.clear()
        openTab(System.currentTimeMillis().toString())
        tabAdapter?.notifyDataSetChanged()
    }

    /**
     * Removes the closed tab's fragment and list entry and updates the grid. If the current tab
     * was closed, another is shown; if none remain, a fresh one opens. The tab count text is
     * refreshed in every case.
     */
    override fun onTabClosed(position: Int, tabId: String) {
        if (listTabs!!.size >= 1) {
            val fragment = supportFragmentManager.findFragmentByTag(tabId)
            val tab = fragment as BrowserFragment
            supportFragmentManager.beginTransaction().remove(tab).commit()
            listTabs!!.remove(tab)
            tabAdapter?.notifyItemRemoved(position)
            tabAdapter?.notifyItemRangeChanged(position, tabAdapter?.itemCount!!)
            // Closing the current tab makes the tab now at its place (or the last one) current.
            if (tabId == idStringTag && listTabs!!.size >= 1) {
                // For example, closing B at position 1 of [A, B, C] leaves [A, C] and picks index
                // min(1, 1) = 1, which is C. Closing C at position 2 picks min(2, 1) = 1, which is
                // B.
                currentTab = listTabs!![minOf(position, listTabs!!.size - 1)]
                idStringTag = currentTab!!.tabId
                supportFragmentManager.beginTransaction().show(currentTab!!).commit()
            }
        }
        if (listTabs!!.size < 1) {
            val id = System.currentTimeMillis()
            openTab(id.toString())
        }
        findViewById<TextView>(R.id.txtTabCount).text = listTabs!!.size.toString()
    }

    // SearchSuggestionAdapter.SuggestionClickListener implementation
    override fun onSuggestionSelected(title: String, url: String) {
        // A suggestion whose url contains "youtube" is refused with a toast. A row with a url
        // loads that url; a row with an empty url has its title converted with
        // AppUtils.toSearchOrUrl first. Both paths use the same one-time "web" rule for isClearWeb
        // as doSearch.
        if (url.contains("youtube")) {
            Toast.makeText(this, getString(R.string.closeYoutube), Toast.LENGTH_LONG).show()
        } else {
            findViewById<AppCompatEditText>(R.id.edtSearch).setCursorVisible(false)
            hideKeyboard()
            findViewById<RelativeLayout>(R.id.rlViewSearch).setVisibility(View.VISIBLE)
            setupSearchListeners()
            attachAppBarBehavior()
            browserMenu?.setBackEnabled(true)
            if (url.isNotEmpty()) {
                findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
                currentUrl = url
                findViewById<AppCompatEditText>(R.id.edtSearch).setText(currentUrl)
                findViewById<ImageView>(R.id.imvIcon).setImageResource(R.drawable.ic_lock_fav)
                updateSearchIcon(findViewById<AppCompatEditText>(R.id.edtSearch).text.toString())
                AppUtils.fadeIn(findViewById<RelativeLayout>(R.id.rlMulti))
                showTabBar()
                if (isClearWeb != 0) {
                    EventBus.getDefault().post(SearchRequest(idStringTag, url, "web"))
                    isClearWeb = 0
                } else {
                    EventBus.getDefault().post(SearchRequest(idStringTag, url, ""))
                }
                findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
            } else {
                findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
                currentUrl = AppUtils.toSearchOrUrl(title)
                findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
                findViewById<AppCompatEditText>(R.id.edtSearch).setText(currentUrl)
                findViewById<ImageView>(R.id.imvIcon).setImageResource(R.drawable.ic_lock_fav)
                updateSearchIcon(findViewById<AppCompatEditText>(R.id.edtSearch).text.toString())
                AppUtils.fadeIn(findViewById<RelativeLayout>(R.id.rlMulti))
                showTabBar()
                if (isClearWeb != 0) {
                    EventBus.getDefault().post(SearchRequest(idStringTag, currentUrl, "web"))
                    isClearWeb = 0
                } else {
                    EventBus.getDefault().post(SearchRequest(idStringTag, currentUrl, ""))
                }
                findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
            }
        }
    }

    /**
     * Four-column grid of site icons; taps arrive in onSiteSelected.
     */
    private fun setupAppIconRecycler() {
        val adapterApp = AppIconAdapter(this@MainActivity)
        findViewById<RecyclerView>(R.id.rcIconApp).layoutManager = GridLayoutManager(this, 4)
        adapterApp.loadIcons()
        findViewById<RecyclerView>(R.id.rcIconApp).adapter = adapterApp
    }

    /**
     * Re-reads all stored history on each call and pairs it with the loaded thumbnails in
     * adapterHis. txtNoHistory shows the empty text only when there are no rows.
     */
    private fun showHistoryList(listsThum: ArrayList<ThumHistory>) {
        listHis = historyRepo!!.allHistory
        if (listHis!!.size < 1) {
            (findViewById<TextView>(R.id.txtNoHistory))?.text = getString(R.string.no_history)
        } else {
            (findViewById<TextView>(R.id.txtNoHistory))?.text = ""
        }
        findViewById<RecyclerView>(R.id.rcHistory).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapterHis.updateLists(listHis!!, listsThum)
        findViewById<RecyclerView>(R.id.rcHistory).adapter = adapterHis
    }

    /**
     * Loads a history row in the current tab. The field shows the row's title while the link goes
     * in the SearchRequest, and the watcher stays detached until the end.
     */
    override fun onHistoryClick(link: String, title: String) {
        hideMultiTab()
        openMode = "itemSearch"
        attachAppBarBehavior()
        findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
        findViewById<AppCompatEditText>(R.id.edtSearch).setText(title)
        findViewById<RelativeLayout>(R.id.rlMulti).visibility = View.VISIBLE
        showSearchFragment()
        findViewById<View>(R.id.rcViewApp).visibility = View.GONE
        findViewById<ImageView>(R.id.imvIcon).setImageResource(R.drawable.ic_lock_fav)
        updateSearchIcon(findViewById<AppCompatEditText>(R.id.edtSearch).text.toString())
        // load url
        if (isClearWeb != 0) {
            EventBus.getDefault().post(SearchRequest(idStringTag, link, "web"))
            isClearWeb = 0
        } else {
            EventBus.getDefault().post(SearchRequest(idStringTag, link, ""))
        }
        browserMenu?.setBackEnabled(true)
        findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
    }

    /**
     * Back is handled in this order: an open suggestion panel or history list closes first, then
     * the tab grid, then the page's own back handling. Only when the home panel is showing does
     * the exit sequence start.
     */
    override fun onBackPressed() {
        val rateState = AppUtils.getRateState(this)
        if (findViewById<View>(R.id.rlSearch)
                .visibility == View.VISIBLE || findViewById<RecyclerView>(R.id.rcHistory).visibility == View.VISIBLE
        ) {
            findViewById<AppCompatEditText>(R.id.edtSearch).setCursorVisible(false)
            showSearchState()
            findViewById<RecyclerView>(R.id.rcHistory).visibility = View.GONE
            findViewById<View>(R.id.icHistory).visibility = View.GONE
            openMode = "itemSearch"
            (findViewById<TextView>(R.id.txtNoHistory))?.text = ""
            findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
            if (findViewById<View>(R.id.rcViewApp)
                    .visibility == View.VISIBLE
            ) {
                findViewById<AppCompatEditText>(R.id.edtSearch).setText("")
                findViewById<RelativeLayout>(R.id.viewTemp)
                    .visibility = View.GONE
            } else {
                findViewById<AppCompatEditText>(R.id.edtSearch).setText(currentTab?.getSearchText())
            }
            findViewById<AppCompatEditText>(R.id.edtSearch)
                .addTextChangedListener(textWatcher)
            attachAppBarBehavior()
            findViewById<RelativeLayout>(R.id.rlViewSearch)
                .visibility = View.VISIBLE
            setupSearchListeners()
        } else if (findViewById<View>(R.id.rcMultiTab).visibility == View.VISIBLE) {
            hideMultiTab()
            showSearchFragment()
            openMode = "itemSearch"
        } else {
            if (findViewById<FrameLayout>(R.id.fragment).visibility == View.VISIBLE) {
                if (findViewById<AppBarLayout>(R.id.abWeb).visibility == View.GONE) {
                    findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
                    findViewById<AppCompatEditText>(R.id.edtSearch).setText("")
                    findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
                    showAppBarAndNav()
                }
                currentTab!!.onBackPressed()
            } else {
                // Exit needs two back presses inside a 1.5 s window. For example, a press at 0 s
                // sets backPressCount to 1 and shows a hint or the rate dialog, and a press at 0.8 s
                // sets it to 2. Each press schedules a reset to 0 after 1500 ms.
                backPressCount++
                if (backPressCount <= 1) {
                    // When AppUtils.getRateState returns "rate", the first press shows a hint and
                    // a second press within the window finishes. For any other value, the first
                    // press opens RateDialog, later presses do nothing, and the activity closes
                    // only through onMessageEvent.
                    if (rateState == "rate") {
                        Toast.makeText(this, getString(R.string.Please_click_BACK), Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        RateDialog(this).configure("ratefinish").show()
                    }
                } else {
                    if (rateState == "rate") {
                        finish()
                    }
                }
                Handler().postDelayed({ backPressCount = 0 }, 1500)
            }
        }
    }

    /**
     * One watcher instance is kept in textWatcher so other methods can detach and reattach it.
     * Each change switches the header to editing mode, cancels the previous SearchSuggestionTask
     * and starts a new one with the text, then filters stored history on the spot.
     */
    private fun setupSearchWatcher() {
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
                onSearchEnabled()
                if (suggestionTask != null) {
                    suggestionTask!!.cancel(true)
                }
                suggestionTask = SearchSuggestionTask(object : SearchSuggestionTask.SuggestionCallback {
                    override fun onSuggestions(listSuggest: ArrayList<String>) {
                        suggestionList.clear()
                        suggestionList.addAll(listSuggest)
                        // The callback's parameter shadows the listSuggest field, so the field is
                        // reached through this@MainActivity to pair the history matches with the
                        // new web suggestions.
                        suggestionAdapter.setItems(this@MainActivity.listSuggest, suggestionList)
                        findViewById<RelativeLayout>(R.id.viewTemp).visibility = View.GONE
                    }
                })
                suggestionTask!!.execute(s?.toString())
                filterHistory(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        }
        findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
    }

    /**
     * Matches the query as a case-insensitive substring of a row's title or link and keeps the
     * first three matches in the order allHistory returns them; for example, "Cat" matches a row
     * titled "my cats". An empty query clears both lists, so the panel shows nothing. Title and
     * link are read with !!, so a null in either throws.
     */
    private fun filterHistory(query: String) {
        onSearchEnabled()
        listSuggest.clear()
        val db = HistoryDao(this)
        for (item in db.allHistory) {
            if (item.title!!.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault())) ||
                item.link!!.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))
            ) {
                if (listSuggest.size < 3) {
                    listSuggest.add(item)
                }
            }
        }
        if (query.isNotEmpty()) {
            suggestionAdapter.setItems(listSuggest, suggestionList)
        } else {
            listSuggest.clear()
            suggestionList.clear()
            suggestionAdapter.setItems(listSuggest, suggestionList)
        }
    }

    /**
     * Editing header: the address icon fades out, the tab and menu buttons hide, close and cancel
     * fade in, and the suggestion panel rlSearch shows. onBackPressed checks rlSearch to know that
     * editing is in progress.
     */
    private fun onSearchEnabled() {
        findViewById<RelativeLayout>(R.id.rlMulti).visibility = View.GONE
        AppUtils.fadeInHidden(findViewById<ImageView>(R.id.imvIcon))
        findViewById<ImageView>(R.id.btnTab).visibility = View.GONE
        findViewById<ImageView>(R.id.btnShowMenu).visibility = View.GONE
        AppUtils.fadeInVisible(findViewById<ImageView>(R.id.btnCloseText))
        AppUtils.fadeInVisible(findViewById<TextView>(R.id.btnCancel))
        findViewById<View>(R.id.icTabSearch).visibility = View.VISIBLE
        findViewById<View>(R.id.rlSearch)?.visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.viewTemp).visibility = View.GONE
    }

    /**
     * Reverses onSearchEnabled and returns to the browsing header, with rlSearch hidden.
     */
    private fun showSearchState() {
        findViewById<ImageView>(R.id.imvIcon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.btnShowMenu).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.btnCloseText).visibility = View.GONE
        findViewById<TextView>(R.id.btnCancel).visibility = View.GONE
        findViewById<View>(R.id.icTabSearch).visibility = View.VISIBLE
        findViewById<View>(R.id.rlSearch)?.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlMulti).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.btnTab).visibility = View.VISIBLE
    }

    /**
     * True after a denial for which the system no longer shows a rationale. btnCheckPer then opens
     * app settings instead of asking again.
     */
    private var permissionDenied = false
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_STORAGE) {
            for (i in permissions.indices) {
                // A grant rechecks the permission, which hides the permission panel.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions()
                }
                if (grantResults[i] == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If a rationale is still shown, the request can be made again, so the button
                    // gets R.string.allow and asks again. Otherwise it gets R.string.goToSetting
                    // and leads to settings.
                    if (shouldShowRequestPermissionRationale(permissions[i])) {
                        permissionDenied = false
                        findViewById<TextView>(R.id.btnCheckPer).setText(R.string.allow)
                    } else {
                        permissionDenied = true
                        findViewById<TextView>(R.id.btnCheckPer).setText(R.string.goToSetting)
                    }
                }
            }
        }
    }

    /**
     * Hides rcPremission when storage write permission is held. Otherwise it shows the panel and
     * requests the permission; the result comes back to onRequestPermissionsResult under
     * REQUEST_STORAGE. It runs from onCreate, onRestart and after a grant.
     */
    private fun checkPermissions() {
        if (hasStoragePermission()) {
            findViewById<View>(R.id.rcPremission).visibility = View.GONE
            findViewById<View>(R.id.icTabSearch).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.rcPremission).visibility = View.VISIBLE
            requestStoragePermission()
        }
    }

    private fun requestStoragePermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE)
    }

    private fun hasStoragePermission(): Boolean {
        return AppUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Rechecks the permission on return, for example after the user changed it in app settings.
     */
    override fun onRestart() {
        super.onRestart()
        checkPermissions()
    }

    /**
     * Site icon taps: positions 6 and 7 open a store listing for a fixed package instead of
     * loading a page. Every other index loads its url in the current tab.
     */
    override fun onSiteSelected(index: Int, url: String) {
        attachAppBarBehavior()
        browserMenu?.setBackEnabled(true)

        when (index) {
            6 -> openStoreApp("com.fbvideo.fdownload")
            7 -> openStoreApp("com.instasaver.storysaver")
            else -> applyUrl(url)
        }
        hideKeyboard()
    }

    /**
     * Starts ACTION_VIEW on a store URL built from the given package name.
     */
    private fun openStoreApp(packageName: String) {
        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3Dviddown")
        )
        startActivity(marketIntent)
    }

    /**
     * Loads url in the current tab with the watcher detached, using the same one-time "web" rule
     * for isClearWeb as doSearch.
     */
    private fun applyUrl(url: String) {
        findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(textWatcher)
        currentUrl = url
        findViewById<AppCompatEditText>(R.id.edtSearch).setText(currentUrl)
        findViewById<ImageView>(R.id.imvIcon).setImageResource(R.drawable.ic_lock_fav)
        updateSearchIcon(findViewById<AppCompatEditText>(R.id.edtSearch).text.toString())
        AppUtils.fadeIn(findViewById<RelativeLayout>(R.id.rlMulti))
        showTabBar()
        if (isClearWeb != 0) {
            EventBus.getDefault().post(SearchRequest(idStringTag, currentUrl, "web"))
            isClearWeb = 0
        } else {
            EventBus.getDefault().post(SearchRequest(idStringTag, currentUrl, ""))
        }
        findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(textWatcher)
    }

    /**
     * Called from onStop. Tabs with loadState 0 are saved with their id, URL, vertical scroll and
     * title. Any other state saves only the id, with an empty link and title and zero scroll, so
     * loadTab brings that tab back without a page.
     */
    private fun saveTabList() {
        listStatus.clear()
        for (i in listTabs!!.indices) {
            if (listTabs!![i].loadState == 0) {
                val status = StatusWebView(listTabs!![i].tabId, listTabs!![i].webViewUrl,
                    listTabs!![i].scrollY.toFloat(), listTabs!![i].title)
                listStatus.add(status)
            } else {
                val sts = StatusWebView(
                    listTabs!![i].tabId, "",
                    0f, ""
                )
                listStatus.add(sts)
            }
        }
        Hawk.put("tabList", listStatus)
    }

    /**
     * Reads the saved list on every call and returns an empty list when nothing has been saved
     * yet.
     */
    private fun getTabStates(): ArrayList<StatusWebView> {
        var listStatus = Hawk.get<ArrayList<StatusWebView>>("tabList")
        if (listStatus == null) {
            listStatus = ArrayList<StatusWebView>()
        }
        return listStatus
    }

    /**
     * Rebuilds the saved tabs in saved order. Each openTab call makes that tab current, so after
     * the loop the last saved tab is current and only it gets its link and scroll position
     * reloaded; the others keep just their title and icon path. With nothing saved, one fresh tab
     * opens.
     */
    private fun loadTab() {
        if (getTabStates().size > 0) {
            attachScrollingBehavior()
            attachNavBehavior()
            for (i in getTabStates().indices) {
                findViewById<RelativeLayout>(R.id.rlViewSearch)
                    .setVisibility(View.VISIBLE)
                openTab(getTabStates()[i].idTab)
                currentTab?.clearShowingHome()
                currentTab!!.title = getTabStates()[i].title
                currentTab!!.setIconPath(getTabStates()[i].idTab)
                if (i == getTabStates().size - 1) {
                    currentUrl = getTabStates()[i].link
                    // A saved link containing "youtube" stops the restore with a toast, leaving
                    // the field and header as openNewTab set them.
                    if (currentUrl.contains("youtube")) {
                        Toast.makeText(this, getString(R.string.closeYoutube), Toast.LENGTH_LONG)
                            .show()
                        return
                    } else {
                        findViewById<AppCompatEditText>(R.id.edtSearch)
                            .removeTextChangedListener(textWatcher)
                        findViewById<AppCompatEditText>(R.id.edtSearch).setText(currentUrl)
                        findViewById<ImageView>(R.id.imvIcon)
                            .setImageResource(R.drawable.ic_lock_fav)
                        AppUtils.fadeIn(findViewById<View>(R.id.rlMulti))
                        updateSearchIcon(findViewById<AppCompatEditText>(R.id.edtSearch).text.toString())
                        setupSearchListeners()
                        // The same test as in onTabSelected (not empty, not "about:blank", not
                        // "null") decides between reopening the page and staying on the home
                        // panel.
                        if (currentUrl != "about:blank" && currentUrl.isNotEmpty() && findViewById<AppCompatEditText>(
                                R.id.edtSearch
                            ).text.toString().isNotEmpty() &&
                            ((findViewById<AppCompatEditText>(R.id.edtSearch)).text.toString() != "about:blank") &&
                            ((findViewById<AppCompatEditText>(R.id.edtSearch)).text.toString() != "null")
                        ) {
                            browserMenu?.setBackEnabled(true)
                            attachAppBarBehavior()
                            videoList.clear()
                            currentTab?.openDelayed(
                                getTabStates()[getTabStates().size - 1].idTab,
                                currentUrl,
                                getTabStates()[i].position.toFloat()
                            )
                            showTabBar()
                        } else {
                            findViewById<View>(R.id.rcViewApp).visibility = View.VISIBLE
                            findViewById<AppCompatEditText>(R.id.edtSearch)
                                .removeTextChangedListener(textWatcher)
                            findViewById<AppCompatEditText>(R.id.edtSearch).setText("")
                            attachAppBarBehavior()
                        }
                        findViewById<AppCompatEditText>(R.id.edtSearch)
                            .addTextChangedListener(textWatcher)
                        hideKeyboard()
                    }
                }
            }
        } else {
            val id = System.currentTimeMillis()
            openNewTab(id.toString())
            hideKeyboard()
        }
    }

    /**
     * Reinstalls both listeners on each call. The tap counter below is a new local variable each
     * time, captured by the new click listener.
     */
    private fun setupSearchListeners() {
        // Tapping rlViewSearch hides it, switches to the editing header, focuses the field with
        // all its text selected and toggles the keyboard. The cursor shows only when the field is
        // empty.
        findViewById<RelativeLayout>(R.id.rlViewSearch)
            .setOnClickListener {
                findViewById<RelativeLayout>(R.id.rlViewSearch).setVisibility(View.GONE)
                attachScrollingBehavior()
                attachNavBehavior()
                findViewById<RelativeLayout>(R.id.viewTemp).setVisibility(View.GONE)
                findViewById<AppCompatEditText>(R.id.edtSearch).setCursorVisible(false)
                findViewById<AppCompatEditText>(R.id.edtSearch).setSelectAllOnFocus(true)
                findViewById<AppCompatEditText>(R.id.edtSearch).requestFocus()
                findViewById<AppCompatEditText>(R.id.edtSearch).selectAll()
                showDefaultSearchBar()
                if (findViewById<AppCompatEditText>(R.id.edtSearch).text.toString()
                        .isEmpty()
                ) {
                    findViewById<AppCompatEditText>(R.id.edtSearch).setCursorVisible(true)
                    findViewById<AppCompatEditText>(R.id.edtSearch).requestFocus()
                }
                toggleKeyboard()
            }
        // A second tap within 200 ms selects the whole text
        var count = 0
        findViewById<AppCompatEditText>(R.id.edtSearch)
            .setOnClickListener {
                count++
                findViewById<AppCompatEditText>(R.id.edtSearch).setCursorVisible(true)
                if (count > 1) {
                    findViewById<AppCompatEditText>(R.id.edtSearch).setSelectAllOnFocus(true)
                    findViewById<AppCompatEditText>(R.id.edtSearch).selectAll()
                }
                Handler().postDelayed({ count = 0 }, 200)
            }
    }

    /**
     * Editing header without the suggestion panel; unlike onSearchEnabled, it leaves rlSearch as
     * it is.
     */
    private fun showDefaultSearchBar() {
        AppUtils.fadeInVisible(findViewById<ImageView>(R.id.btnCloseText))
        AppUtils.fadeInVisible(findViewById<TextView>(R.id.btnCancel))
        findViewById<RelativeLayout>(R.id.rlMulti).visibility = View.GONE
        AppUtils.fadeInHidden(findViewById<ImageView>(R.id.imvIcon))
        findViewById<ImageView>(R.id.btnTab).visibility = View.GONE
        findViewById<ImageView>(R.id.btnShowMenu).visibility = View.GONE
        findViewById<View>(R.id.icTabSearch).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.viewTemp).visibility = View.GONE
    }

    fun updateSearchIcon(url: String) {
        if (url != "null" && url.isNotEmpty()) {
            if (url.startsWith("https://") || url.startsWith("www.")) {
                findViewById<ImageView>(R.id.imvIcon).setImageResource(R.drawable.ic_lock_fav)
            } else {
                findViewById<ImageView>(R.id.imvIcon).setImageResource(R.drawable.ic_detail_video1)
            }
        }
    }

    /**
     * Nav item checked by the last onPageSelected; null until the first page change.
     */
    private var prevMenuItem: MenuItem? = null
    /**
     * Tab whose fragment is shown in R.id.fragment. It is null until loadTab opens the first tab;
     * after that, openNewTab, onTabSelected and onTabClosed replace it.
     */
    private var currentTab: BrowserFragment? = null

    /**
     * Tabs are saved on every stop, before unregistering from the bus, so loadTab in the next
     * onCreate finds them.
     */
    override fun onStop() {
        super.onStop()
        saveTabList()
        EventBus.getDefault().unregister(this)
    }

    // AttributeSet is implemented only so this activity can be handed to BottomNavigationViewBehavior
    override fun getPositionDescription(): String = TODO("not implemented")

    override fun getAttributeCount(): Int = TODO("not implemented")

    override fun getAttributeNameResource(p0: Int): Int = TODO("not implemented")

    override fun getAttributeUnsignedIntValue(
        p0: String?,
        p1: String?,
        p2: Int
    ): Int = TODO("not implemented")

    override fun getAttributeUnsignedIntValue(p0: Int, p1: Int): Int = TODO("not implemented")

    override fun getAttributeValue(p0: Int): String = TODO("not implemented")

    override fun getAttributeValue(p0: String?, p1: String?): String = TODO("not implemented")

    override fun getAttributeIntValue(
        p0: String?,
        p1: String?,
        p2: Int
    ): Int = TODO("not implemented")

    override fun getAttributeIntValue(p0: Int, p1: Int): Int = TODO("not implemented")

    override fun getIdAttribute(): String = TODO("not implemented")

    override fun getIdAttributeResourceValue(p0: Int): Int = TODO("not implemented")

    override fun getAttributeFloatValue(
        p0: String?,
        p1: String?,
        p2: Float
    ): Float = TODO("not implemented")

    override fun getAttributeFloatValue(p0: Int, p1: Float): Float = TODO("not implemented")

    override fun getStyleAttribute(): Int = TODO("not implemented")

    override fun getAttributeName(p0: Int): String = TODO("not implemented")

    override fun getAttributeListValue(
        p0: String?,
        p1: String?,
        p2: Array<out String>?,
        p3: Int
    ): Int = TODO("not implemented")

    override fun getAttributeListValue(
        p0: Int,
        p1: Array<out String>?,
        p2: Int
    ): Int = TODO("not implemented")

    override fun getClassAttribute(): String = TODO("not implemented")

    override fun getAttributeBooleanValue(
        p0: String?,
        p1: String?,
        p2: Boolean
    ): Boolean = TODO("not implemented")

    override fun getAttributeBooleanValue(p0: Int, p1: Boolean): Boolean = TODO("not implemented")

    override fun getAttributeResourceValue(
        p0: String?,
        p1: String?,
        p2: Int
    ): Int = TODO("not implemented")

    override fun getAttributeResourceValue(p0: Int, p1: Int): Int = TODO("not implemented")

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun m3u8Success(m3u8Success: M3u8SuccessEvent) {
        // Reposts the current size of VideoDownloadAdapter.downloadTabs as a BadgersProgress
        // event, which updateBadges in this class receives.
        EventBus.getDefault().post(BadgersProgress(VideoDownloadAdapter.downloadTabs.size))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdatevideo(mp4Success: Mp4SuccessEvent) {
        if ("success" == mp4Success.success) {
            // Indices run in reverse so removeAt does not shift entries still to be checked. With
            // ids [a, b, a] and id a, index 2 and then index 0 are removed, leaving [b].
            for (i: Int in VideoDownloadAdapter.downloadTabs.indices.reversed()) {
                if (VideoDownloadAdapter.downloadTabs[i].id == mp4Success.id) {
                    VideoDownloadAdapter.downloadTabs.removeAt(i)
                }
            }
            EventBus.getDefault().post(BadgersProgress(VideoDownloadAdapter.downloadTabs.size))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun linkFail(linkFail: LinkFailEvent) {
        Toast.makeText(applicationContext, getString(R.string.download_video_fail), Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Request code that ties requestStoragePermission to onRequestPermissionsResult.
         */
        private const val REQUEST_STORAGE = 100
    }
}
