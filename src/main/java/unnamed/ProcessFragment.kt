package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elvatra.downloader.R
import com.elvatra.downloader.ui.activities.TipActivity
import com.facebook.shimmer.ShimmerFrameLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Tab Process screen
 */
class ProcessFragment : Fragment() {

    /**
     * Created in setupRecycler and dereferenced with !! everywhere else, so it must be set before
     * onResume or any event handler runs.
     */
    private var adapter: DownloadProgressAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_procress, container, false)
    }

    /**
     * Runs after onCreateView, so view is non-null here and the findViewById lookups below
     * resolve.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupRecycler()
        refreshEmptyState()
        bindClickListeners()
    }

    /**
     * Also used as the pull-to-refresh handler, so each refresh requests the ad again and rebinds
     * the list.
     */
    override fun onResume() {
        super.onResume()
        loadAds()
        showAdWithCallback()
        // Events are not delivered while the fragment is stopped, so downloadTabs may have changed
        // since the last bind.
        adapter!!.notifyDataSetChanged()
        refreshEmptyState()
    }

    /**
     * Show the shimmer placeholder while the ad loads.
     * The actual ad view is inserted when the callback fires.
     */
    private fun loadAds() {
        // The shimmer is hidden when an ad loads, or when no ad can be asked for.
        view?.findViewById<ShimmerFrameLayout>(R.id.shimmerTabPro)?.visibility = View.VISIBLE
        if (AdManager.isEnabled(context)) {
            AdManager.loadAd(context, "ad_process", object : AdListener {
                override fun onAdLoaded() {
                    // Checked again because the callback fires later. View lookups use ?. and do
                    // nothing if the view is gone by then.
                    if (AdManager.isEnabled(context) && AdManager.hasAd(
                            context,
                            "ad_process"
                        )
                    ) {
                        AdManager.showAd(
                            context,
                            "ad_process",
                            view?.findViewById<RelativeLayout>(R.id.rlTabProAds),
                            R.layout.layout_ads_pro
                        )
                    }
                    view?.findViewById<ShimmerFrameLayout>(R.id.shimmerTabPro)?.visibility = View.GONE
                    // Both the loaded and failed paths stop the spinner, so a pull-to-refresh
                    // always ends.
                    view?.findViewById<SwipeRefreshLayout>(R.id.swAdsPro)?.isRefreshing = false
                }

                override fun onAdFailed() {
                    view?.findViewById<SwipeRefreshLayout>(R.id.swAdsPro)?.isRefreshing = false
                }
            })
        } else {
            view?.findViewById<ShimmerFrameLayout>(R.id.shimmerTabPro)?.visibility = View.GONE
            view?.findViewById<SwipeRefreshLayout>(R.id.swAdsPro)?.isRefreshing = false
        }
    }

    /**
     * Open the tutorial screen and re-request a fresh ad on pull-to-refresh
     */
    private fun bindClickListeners() {
        view?.findViewById<RelativeLayout>(R.id.btnHowToPro)?.setOnClickListener {
            val newIntent = Intent(activity, TipActivity::class.java)
            newIntent.putExtra("backSetting", "backSetting")
            startActivity(newIntent)
        }

        // Pull-to-refresh reruns the whole onResume path.
        view?.findViewById<SwipeRefreshLayout>(R.id.swAdsPro)?.setOnRefreshListener { onResume() }
    }

    /**
     * Set up the download progress list
     */
    private fun setupRecycler() {
        // The handlers below mutate VideoDownloadAdapter.downloadTabs directly, then call
        // notifyDataSetChanged on this adapter.
        adapter = DownloadProgressAdapter(VideoDownloadAdapter.downloadTabs)
        view?.findViewById<RecyclerView>(R.id.rcProgress)?.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        view?.findViewById<RecyclerView>(R.id.rcProgress)?.adapter = adapter
        adapter!!.notifyDataSetChanged()
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so the @Subscribe handlers run only while
        // the fragment is attached and started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Update the list when a download progress event fires
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyList(event: FileTabProgress) {
        adapter!!.notifyDataSetChanged()
        refreshEmptyState()
    }

    /**
     * Refresh the list when an M3U8 download finishes
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun m3u8Success(event: M3u8SuccessEvent) {
        adapter!!.notifyDataSetChanged()
        // The badge count is always the list size left after the change.
        EventBus.getDefault().post(BadgersProgress(VideoDownloadAdapter.downloadTabs.size))
        refreshEmptyState()
    }

    /**
     * Remove the finished item from the list when an MP4 download completes
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdatevideo(event: Mp4SuccessEvent) {
        // Any other value of success leaves the list unchanged.
        if ("success" == event.success) {
            // Walks backwards so removeAt does not shift entries not yet visited. Every entry with
            // the id is removed, e.g. ids [5, 7, 5] with id 5 leave [7].
            var t = VideoDownloadAdapter.downloadTabs.size - 1
            while (t >= 0) {
                // remove finished downloads
                if (VideoDownloadAdapter.downloadTabs[t].id == event.id) {
                    VideoDownloadAdapter.downloadTabs.removeAt(t)
                }
                t--
            }
            adapter!!.notifyDataSetChanged()
            EventBus.getDefault().post(BadgersProgress(VideoDownloadAdapter.downloadTabs.size))
            refreshEmptyState()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Remove a download item from the list when its delete event fires
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun removeDownLoadEvent(event: RemoveDownloadEvent) {
        // Removes by position, not by id. The position must be a current index, or removeAt throws
        // IndexOutOfBoundsException.
        VideoDownloadAdapter.downloadTabs.removeAt(event.position)
        adapter!!.notifyDataSetChanged()
        EventBus.getDefault().post(BadgersProgress(VideoDownloadAdapter.downloadTabs.size))
        refreshEmptyState()
    }

    /**
     * Remove an item from the list by its video id
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun removeEvent(event: RemoveVideoProgressEvent) {
        var t = VideoDownloadAdapter.downloadTabs.size - 1
        while (t >= 0) {
            // remove the items with this id
            if (VideoDownloadAdapter.downloadTabs[t].id == event.id) {
                VideoDownloadAdapter.downloadTabs.removeAt(t)
            }
            t--
        }
        adapter!!.notifyDataSetChanged()
        EventBus.getDefault().post(BadgersProgress(VideoDownloadAdapter.downloadTabs.size))
        refreshEmptyState()
    }

    /**
     * Show a failure message when a download fails
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun failEvent(event: DownloadFail) {
        // The !! holds because this handler runs only while registered, and the fragment is
        // attached then.
        Toast.makeText(
            activity!!,
            context!!.getString(R.string.download_fail),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Show the empty tutorial when there are no downloads in progress,
     * otherwise show the download list
     */
    private fun refreshEmptyState() {
        // An empty list shows the tutorial panel in place of the list.
        if (VideoDownloadAdapter.downloadTabs.size > 0) {
            view?.findViewById<RecyclerView>(R.id.rcProgress)?.visibility = View.VISIBLE
            view?.findViewById<RelativeLayout>(R.id.rlHowToPro)?.visibility = View.GONE
        } else {
            view?.findViewById<RelativeLayout>(R.id.rlHowToPro)?.visibility = View.VISIBLE
            view?.findViewById<RecyclerView>(R.id.rcProgress)?.visibility = View.GONE
        }
    }

    /**
     * Load the ad again and post an event once it has loaded
     */
    private fun showAdWithCallback() {
        if (AdManager.isEnabled(context)) {
            // This load uses ProcessAdCallback, which posts EvenLoadAds in place of showing the ad
            // here.
            AdManager.loadAd(context, "ad_process", ProcessAdCallback())
        }
    }
}
