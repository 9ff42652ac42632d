/*
 * Shows the downloaded videos in a grid and refreshes both the list and an ad slot when the
 * fragment resumes, when the user swipes, and when EventBus events arrive. loadVideos starts a
 * VideoScanTask, whose callbacks switch between the list layout and the how-to layout and stop the
 * refresh spinner. The scanned list is copied into the videos field, saved in Hawk under
 * "listVideo" and given to the adapter through showVideos. loadAds goes through AdManager and
 * reports the outcome to other screens by posting AdsVisibility or AdsError. The EventBus
 * subscription only lasts from onStart to onStop.
 */
package unnamed

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elvatra.downloader.R
import com.elvatra.downloader.entities.AdsError
import com.elvatra.downloader.entities.DetailVideo
import com.elvatra.downloader.ui.activities.TipActivity
import com.orhanobut.hawk.Hawk
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FinishedVideosFragment : Fragment() {
    private var adapter: VideoListAdapter? = null
    private val videos = ArrayList<DetailVideo>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
       // The adapter is made before the view exists; showVideos relies on this with adapter!!, so
       // it must stay set here.
       adapter = VideoListAdapter(requireContext())
        return inflater.inflate(R.layout.fragment_finished, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so requireView() already returns the inflated layout that the
        // listeners are attached to.
        setupListeners()
    }


    override fun onResume() {
        super.onResume()

        // Each resume starts a new scan and a new ad load, so coming back to the screen shows
        // files added in the meantime.
        loadVideos()
        loadAds()
    }


    private fun setupListeners() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swRefresh).setOnRefreshListener {
            loadVideos()
            loadAds()
        }

        // The safe call lets the layout leave out this view without a crash.
        requireView().findViewById<RelativeLayout>(R.id.rlHowToUser)?.setOnClickListener {
            val intent = Intent(requireActivity(), TipActivity::class.java)
            intent.putExtra("backSetting", "backSetting")
            startActivity(intent)
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swAdsVideo)?.setOnRefreshListener {
            loadAds()
        }

    }

    private fun loadVideos() {
        val scanCallback = object : VideoScanTask.ScanCallback {
            override fun onScanStart() {
                // onScanStart runs on the main thread before the background work, and
                // requireView() throws if the view has already gone.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swRefresh).isRefreshing = true
                requireView().findViewById<RelativeLayout>(R.id.rlHowTo).visibility = View.GONE
            }

            override fun onScanComplete(videos: ArrayList<DetailVideo>, newVideos: Int) {

                // The list is cleared and refilled in place, so each finished scan replaces the
                // shown videos rather than adding to them.
                this@FinishedVideosFragment.videos.clear()
                this@FinishedVideosFragment.videos.addAll(videos)
                if (this@FinishedVideosFragment.videos.size > 0) {
                    view?.findViewById<RelativeLayout>(R.id.rlRcView)?.visibility = View.VISIBLE
                    view?.findViewById<RelativeLayout>(R.id.rlHowTo)?.visibility = View.GONE
                    // Writes to the same Hawk key that VideoScanTask reads as its cache, so the
                    // cache takes the scan result.
                    Hawk.put("listVideo", videos)
                    view?.findViewById<SwipeRefreshLayout>(R.id.swRefresh)?.isRefreshing = false
                    showVideos(this@FinishedVideosFragment.videos)
                } else {
                    view?.findViewById<RelativeLayout>(R.id.rlRcView)?.visibility = View.GONE
                    view?.findViewById<RelativeLayout>(R.id.rlHowTo)?.visibility = View.VISIBLE
                    view?.findViewById<SwipeRefreshLayout>(R.id.swRefresh)?.isRefreshing = false
                }
            }
        }

        val task = VideoScanTask(requireContext(), scanCallback)
        // The thread-pool executor lets this scan run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }


    private fun showVideos(videos: ArrayList<DetailVideo>) {
        if (videos.size > 0) {

            // Three columns: an item of view type 0 fills one cell, so three videos share a row,
            // while type 1 spans all three.
            val layoutManager = GridLayoutManager(context, 3)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (adapter?.getItemViewType(position)) {
                        1 -> {
                            3
                        }
                        0 -> {
                            1
                        }
                        else -> -1
                    }
                }
            }

            view?.findViewById<RecyclerView>(R.id.rcVideo)?.layoutManager = layoutManager
            // The layout manager is set before the adapter, so the span lookup is in place when
            // the first items are laid out.
            adapter!!.setVideos(videos)
            view?.findViewById<RecyclerView>(R.id.rcVideo)?.adapter = adapter
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdatevideo(event: Mp4SuccessEvent) {
        // Only an event whose success field equals "success" starts a rescan; any other value is
        // ignored.
        if (event.success == "success") {
            loadVideos()
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun m3u8Success(event: M3u8SuccessEvent) {
        loadVideos()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUi(videoPosition: VideoPosition) {
        loadVideos()
    }

    override fun onStart() {
        super.onStart()

        // Registering here and unregistering in onStop means the subscriber methods only run while
        // the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }


    private fun loadAds() {
        // Posted before any ad request, so listeners hear it whether or not ads are enabled.
        EventBus.getDefault().post(ShimmerFinishEvent("s"))

        if (AdManager.isEnabled(context)) {
            AdManager.loadAd(context, "ad_finish", object : AdListener {
                override fun onAdLoaded() {
                    Log.d("showAds", "onAdLoaded")

                    // Enabled is checked again when the load finishes, and the ad is shown only if
                    // AdManager holds one for "ad_finish".
                    if (AdManager.isEnabled(context)) {

                        if (AdManager.hasAd(context, "ad_finish")) {
                            AdManager.showAd(context, "ad_finish", view?.findViewById<RelativeLayout>(R.id.rlAdsVideo), R.layout.layout_ads_pro)

                        }
                    }

                    // Posted after every successful load, even when no ad was shown.
                    EventBus.getDefault().post(AdsVisibility("s"))

                    view?.findViewById<SwipeRefreshLayout>(R.id.swAdsVideo)?.isRefreshing = false

                }

                override fun onAdFailed() {
                    Log.d("showAds", "onAdError")

                    EventBus.getDefault().post(AdsError("s"))

                    view?.findViewById<SwipeRefreshLayout>(R.id.swAdsVideo)?.isRefreshing = false

                }

            })
        } else {
            // With ads turned off there is no load callback, so the ad refresh spinner has to be
            // stopped here.
            view?.findViewById<SwipeRefreshLayout>(R.id.swAdsVideo)?.isRefreshing = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
