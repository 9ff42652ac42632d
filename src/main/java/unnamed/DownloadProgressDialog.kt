/*
 * Presents a single download's status in a dialog. configure() fills it with a URL, an id and a
 * name, and bus events delivered on the main thread then update the progress bar, switch to the
 * finished panel, or close it. The close button, Back and the cancel text all share the finished
 * flag and the URL: an m3u8 URL or a finished download closes at once, and any other case first
 * asks through a DeleteConfirmDialog whose onConfirm dismisses. The dialog registers on the
 * default bus in init and unregisters in dismiss(). videoId stays 0 until configure() runs, so
 * before then only events with id 0 match.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.elvatra.downloader.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.facebook.shimmer.ShimmerFrameLayout
import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.sasank.roundedhorizontalprogress.RoundedHorizontalProgressBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shows one download's progress. It listens on the event bus from construction until dismiss(), and
 * every event that carries an id is matched against videoId.
 */
class DownloadProgressDialog(context: Context) : Dialog(context), DeleteConfirmDialog.DeleteConfirmListener {
    /**
     * Read by onBackPressed to choose between closing at once and asking for confirmation; stays
     * empty until configure() stores it.
     */
    private var videoUrl: String = ""
    /**
     * Key that every id-carrying handler compares against; 0 until configure() sets it.
     */
    private var videoId: Long = 0

    /**
     * Passed to AppUtils.shareVideo by the share button.
     */
    private var videoName: String = ""
    /**
     * Holds the latest confirmation dialog; each pass through the close or back path that needs
     * confirmation replaces it with a new one.
     */
    private var pendingDialog: DeleteConfirmDialog? = null
    /**
     * Set only by m3u8Success; once true, close and Back dismiss without confirmation.
     */
    private var finished = false

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgressMp4(event: Mp4Progress) {
        // The bar and the label get the same value, e.g. pro 42 shows 42%.
        if (videoId == event.id) {
            val prog = findViewById<RoundedHorizontalProgressBar>(R.id.progressDown)
            prog.progress = event.pro
            val txt = findViewById<TextView>(R.id.txtPro)
            txt.text = "${event.pro}%"
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgressM3u8(event: DownloadProgress) {
        // Same update as onProgressMp4, for the other progress event type.
        if (videoId == event.id) {
            val prog = findViewById<RoundedHorizontalProgressBar>(R.id.progressDown)
            prog.progress = event.pro
            val txt = findViewById<TextView>(R.id.txtPro)
            txt.text = "${event.pro}%"
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSuccess(event: Mp4SuccessEvent) {
        // Needs the literal "success" as well as a matching id. Unlike m3u8Success, it leaves the
        // bar and the finished flag unchanged.
        if (videoId == event.id && "success" == event.success) {
            val txtDownloadAll = findViewById<TextView>(R.id.txtDownloadAll)
            txtDownloadAll.visibility = View.GONE
            val llSuccess = findViewById<LinearLayout>(R.id.llSuccess)
            llSuccess.visibility = View.VISIBLE
            val txtTitleWifi = findViewById<TextView>(R.id.txtTitleWifi)
            txtTitleWifi.text = context.getString(R.string.downloader)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun removeVideo(event: RemoveVideoProgressEvent) {
        // Dismisses for any such event, with no id comparison.
        dismiss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun failEvent(event: LinkFailEvent) {
        // A failed link for this id closes the dialog, which also unregisters it from the bus.
        if (videoId == event.id) dismiss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun m3u8Success(event: M3u8SuccessEvent) {
        // Besides showing the finished panel, forces the bar to 100 and sets finished, so later
        // close or back taps dismiss directly.
        if (videoId == event.id) {

            val txtDownloadAll = findViewById<TextView>(R.id.txtDownloadAll)
            txtDownloadAll.visibility = View.GONE
            val llSuccess = findViewById<LinearLayout>(R.id.llSuccess)
            llSuccess.visibility = View.VISIBLE
            val txtTitleWifi = findViewById<TextView>(R.id.txtTitleWifi)
            txtTitleWifi.text = context.getString(R.string.downloader)
            val prog = findViewById<RoundedHorizontalProgressBar>(R.id.progressDown)
            prog.progress = 100
            finished = true
        }
    }

    private fun setupClickListeners(url: String) {
        // Close button
        findViewById<ImageView>(R.id.imvClosePro).setOnClickListener {
            // Same rule as onBackPressed, but it tests the url passed to configure(); videoUrl
            // holds the same value once configure() returns.
            if (url.contains(".m3u8") || finished) {
                dismiss()
            } else {
                // The callback is set after show(); onConfirm then dismisses this dialog.
                pendingDialog = DeleteConfirmDialog(context).build().also {
                    it.show()
                    it.setCallback(this)
                }
            }
        }
        // Share button
        findViewById<TextView>(R.id.btnShareVideo).setOnClickListener {
            AppUtils.shareVideo(context, videoName)
        }

        // All videos button
        findViewById<TextView>(R.id.btnAllVideo).setOnClickListener {
            // Posts the show-all request before closing; dismiss() also unregisters this dialog.
            EventBus.getDefault().post(ShowAllVideos("show_all"))
            dismiss()
        }
    }

    init {
        // requestWindowFeature has to come before setContentView, because Android throws when a
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        context.setTheme(R.style.ThemeDialog)
        setContentView(R.layout.dialog_notify_download)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCanceledOnTouchOutside(false)
        // Pairs with the unregister in dismiss(); the @Subscribe methods receive events from here
        // on.
        EventBus.getDefault().register(this)
        // Runs during construction, before configure(), so the ad area is set up whatever flag is
        // passed later.
        showAds()
    }

    override fun onBackPressed() {
        // Back and the cancel or download-now text reach this method. HLS (.m3u8) URLs and
        // finished downloads close at once, and anything else opens the confirmation dialog.
        if (videoUrl.contains(".m3u8") || finished) {
            dismiss()
        } else {
            pendingDialog = DeleteConfirmDialog(context).build().also {
                it.show()
                it.setCallback(this)
            }
        }
    }

    private fun showDownloading(url: String, name: String, id: Long) {
        // The action text becomes cancel, and tapping it takes the same path as Back.
        findViewById<TextView>(R.id.txtDownloadAll).text = context.getString(R.string.cancel)
        findViewById<TextView>(R.id.txtTitleWifi).text = context.getString(R.string.downloading)
        val progress = findViewById<RoundedHorizontalProgressBar>(R.id.progressDown)
        progress.setBackgroundColor(context.resources.getColor(R.color.color_netword))
        showThumbnailAndTitle(url, name)

        findViewById<TextView>(R.id.txtDownloadAll).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Call right after construction. It stores the id and name, wires the buttons, then picks the
     * state by flag: "downloadWifi" shows the Wi-Fi-only state with the download-now text, and any
     * other value shows the downloading state. Returns this for chaining, e.g.
     * DownloadProgressDialog(ctx).configure(url, 7L, "clip", "").show().
     */
    fun configure(url: String, videoId: Long, nameVideo: String, flag: String): DownloadProgressDialog {
        this.videoId = videoId
        videoName = nameVideo
        setupClickListeners(url)
        videoUrl = url
        if ("downloadWifi" == flag) {
            val progress = findViewById<RoundedHorizontalProgressBar>(R.id.progressDown)
            progress.setBackgroundColor(context.resources.getColor(R.color.color_wifi))
            val txtTitleWifi = findViewById<TextView>(R.id.txtTitleWifi)
            txtTitleWifi.text = context.getString(R.string.download_wifi_only)
            val txtDownloadAll = findViewById<TextView>(R.id.txtDownloadAll)
            txtDownloadAll.text = context.getString(R.string.download_now)
            showThumbnailAndTitle(url, nameVideo)

            // Tapping this text runs onBackPressed, as in the downloading state.
            findViewById<TextView>(R.id.txtDownloadAll).setOnClickListener {
                onBackPressed()
            }
        } else {
            showDownloading(url, nameVideo, videoId)
        }
        return this
    }

    private fun showThumbnailAndTitle(url: String, name: String) {
        // m3u8 URLs get the bundled default thumbnail and no size lookup.
        if (url.contains(".m3u8")) {
            Glide.with(context).load(R.drawable.video_thumb_default)
                .into(findViewById<RoundedImageView>(R.id.imvThumb))

        } else {

            // FileSizeTask reports the content length for the URL, and the callback writes the
            // size label from it.
            FileSizeTask(object : FileSizeTask.SizeCallback {
                @SuppressLint("SetTextI18n")
                override fun onContentLength(contentLength: Int) {
                    // Integer division: 5,000,000 bytes gives size 4 and shows 4MB; 500,000 gives
                    // 0, so the KB branch shows 500000/1024 = 488KB.
                    val size = contentLength / 1024000
                    if (size < 1) {
                        val txt = findViewById<TextView>(R.id.txtSizePro)
                        txt.text = "${contentLength / 1024}KB"
                    } else {
                        val txt = findViewById<TextView>(R.id.txtSizePro)
                        txt.text = "${size}MB"
                    }
                }
            }).execute(url)

            // Glide takes the thumbnail from the URL itself, with the splash image as the
            // placeholder and on error.
            Glide.with(context)
                .load(url)
                .thumbnail(Glide.with(context).load(url))
                .apply(RequestOptions().placeholder(R.drawable.ic_splash).error(R.drawable.ic_splash))
                .into(findViewById<RoundedImageView>(R.id.imvThumb))
        }
        val title = findViewById<TextView>(R.id.txtTitleTabPro)
        // The title gets the .mp4 suffix for every URL, m3u8 included.
        title.text = "Video_$name.mp4"
    }

    private fun showAds() {
        // The shimmer and the ad container are shown before any load result is known.
        val shimmerFrameLayout = findViewById<ShimmerFrameLayout>(R.id.shimmerProDownLoad)
        shimmerFrameLayout.visibility = View.VISIBLE
        findViewById<RoundKornerRelativeLayout>(R.id.viewAds).visibility = View.VISIBLE
        // No load is started when ads are not enabled.
        val availableNativeAd = AdManager.isEnabled(context)
        if (availableNativeAd) {
            AdManager.loadAd(context, "ad_download", object : AdListener {
                override fun onAdLoaded() {
                    // Re-checks both conditions when the ad arrives; the shimmer is hidden either
                    // way.
                    if (AdManager.isEnabled(context) && AdManager.hasAd(context,"ad_download")) {
                        AdManager.showAd(
                            context,
                            "ad_download",
                            findViewById<RelativeLayout>(R.id.rlAdsDownLoad),
                            R.layout.layout_ads_pro)
                    }

                    val shimmerFrameLayout = findViewById<ShimmerFrameLayout>(R.id.shimmerProDownLoad)
                    shimmerFrameLayout.visibility = View.GONE
                }

                override fun onAdFailed() {
                    // On failure the whole ad container is hidden, not only the shimmer.
                    val shimmerFrameLayout = findViewById<ShimmerFrameLayout>(R.id.shimmerProDownLoad)
                    shimmerFrameLayout.visibility = View.GONE
                    findViewById<RoundKornerRelativeLayout>(R.id.viewAds).visibility = View.GONE
                }

            })
        }
    }

    override fun dismiss() {
        // After unregistering, no handler runs, so events that arrive later no longer touch these
        // views.
        super.dismiss()
        EventBus.getDefault().unregister(this)
    }

    override fun onConfirm() {
        // Called by DeleteConfirmDialog once the user confirms; closing here also unregisters from
        // the bus.
        dismiss()
    }
}
