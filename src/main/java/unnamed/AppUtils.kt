/*
 * Stateless Android helpers shared by the app: status bar and permission checks, dp conversion,
 * share and clipboard intents, a WebView desktop-mode switch, files in the external
 * "VideoDownload" folder, fade animations, time formatting, preference flags and analytics events.
 * Only timestampFormat is shared between calls. markRated and getRateState meet through the
 * "isIntro" key of the "rate" preferences file.
 */
package unnamed

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.elvatra.downloader.R
import com.github.florent37.viewanimator.ViewAnimator
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

object AppUtils {

    fun setTransparentStatusBar(activity: Activity) {
        // Use the Lollipop way to change the color of the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            // The window must draw system-bar backgrounds for statusBarColor to have any effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = activity.resources.getColor(R.color.color_crystal_clear)
        }
    }

    fun hasPermission(context: Context, permission: String): Boolean {
        // Runtime permissions start at API 23, so on older versions every permission counts as
        // held without a check.
        return !isAboveLollipopMr1() || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun isAboveLollipopMr1(): Boolean {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }

    fun dpToPx(dp: Float): Int {
        // Uses the system display metrics, not the activity's, and the result truncates: 10dp at
        // density 2.75 is 27.5, returned as 27.
        val metrics = Resources.getSystem().displayMetrics
        return (dp * metrics.density).toInt()
    }

    fun shareLink(context: Context, link: String) {
        try {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            val shareMessage = "Sharing URL"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareMessage)
            sharingIntent.putExtra(Intent.EXTRA_TEXT, link)
            // The chooser lets the user pick a target each time; a failure to start is only
            // logged.
            context.startActivity(Intent.createChooser(sharingIntent, "Share..."))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun copyToClipboard(context: Context, link: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", link)
        clipboard.setPrimaryClip(clip)
    }

    fun setDesktopMode(webView: WebView, enabled: Boolean) {
        var newUserAgent: String? = webView.settings.userAgentString
        if (enabled) {
            try {
                val ua = webView.settings.userAgentString
                // Swaps the first parenthesised platform segment, such as "(Linux; Android 10;
                // K)", for a desktop Linux one and keeps the rest of the string; with no "(" the
                // substring throws and the agent stays unchanged.
                val open = ua.indexOf("(")
                val close = ua.indexOf(")") + 1
                val linuxUA = ua.substring(open, close)
                newUserAgent = webView.settings.userAgentString
                val webUserAgent = "(X11; Linux x86_64)"
                newUserAgent = newUserAgent!!.replace(linuxUA, webUserAgent, ignoreCase = false)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            // Null makes WebView go back to its default user agent.
            newUserAgent = null
        }
        webView.settings.userAgentString = newUserAgent
        webView.settings.useWideViewPort = enabled
        // Wide viewport and overview mode lay pages out at desktop width, zoomed to fit; the
        // reload applies all these settings to the current page.
        webView.settings.loadWithOverviewMode = enabled
        webView.reload()
    }

    fun getVideoFile(name: String): File{
        // Resolves to VideoDownload/<name> under the external storage root, the folder shareVideo
        // also uses.
        return Environment.getExternalStoragePublicDirectory("VideoDownload/$name")
    }

    fun fadeIn(view: View){
        val anim = AlphaAnimation(0.3f, 1.0f)
        anim.duration = 400
        view.startAnimation(anim)
    }

    fun fadeOut(view: View){
        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 200
        view.startAnimation(anim)
    }

    fun toSearchOrUrl(input: String): String {
        var url = input
        if (Patterns.WEB_URL.matcher(url).matches()) {
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "https://$url"
            }
            if (!url.startsWith("www.") && !url.startsWith("https://") && !url.startsWith("http://")) {
                url = "www.$url"
            }
        } else {
            url = "https://www.google.com/search?q=" + URLEncoder.encode(url, "UTF-8")
        }
        return url
    }

    fun shareVideo(context: Context, fileName: String) {
        try {
            val path = Environment.getExternalStorageDirectory().toString() + File.separator + "VideoDownload/" + fileName
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "video/mp4"
            // getUriForFile throws unless the authority matches the app's FileProvider and the
            // file lies under one of its configured paths; the catch only logs it.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.elvatra.downloader.FileProvider", File(path)))
            context.startActivity(Intent.createChooser(shareIntent, "Share..."))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Splits whole seconds: 3725 gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3600 - 120 = 5
     * seconds, shown as "1:02:05"; 125 has no hours and shows "02:05".
     */
    fun formatDuration(duration: Int): String {
        val hour = duration / 3600
        val min = duration / 60 - hour * 60;
        val sec = duration - hour * 3600 - min * 60;
        return if (hour > 0) {
            String.format("%d:%02d:%02d", hour, min, sec)
        } else {
            String.format("%02d:%02d", min, sec)
        }
    }

    fun fadeInFromHalf(view: View){
        val anim = AlphaAnimation(0.5f, 1.0f)
        anim.duration = 300
        view.startAnimation(anim)
    }

    fun newDateFormat(): SimpleDateFormat
            = SimpleDateFormat("yyyy/MM/dd HH:mm")

    fun markRated(context: Context){
        val myPrefs = context.getSharedPreferences("rate", Context.MODE_PRIVATE)
        val editor = myPrefs.edit()
        editor.putString("isIntro", "rate") // Storing string
        // commit writes synchronously; its success result is ignored.
        editor.commit() // commit changes
    }

    fun getRateState(activity: Activity): String?{
        val prefs = activity.getSharedPreferences("rate", Context.MODE_PRIVATE)
        // Returns "rate" after markRated has run, and "" before that.
        return prefs.getString("isIntro", "")
    }

    fun markIntroSeen(context: Context) {
        val settings: SharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE)
        settings.edit()
            .putBoolean("isIntro", true)
            .apply()
    }

    fun clearIntroFlag(context: Context) {
        // Uses the same "isIntro" key name as markIntroSeen but the "DeskTop" file, so the flag in
        // "myPrefs" is untouched.
        val settings: SharedPreferences = context.getSharedPreferences("DeskTop", Context.MODE_PRIVATE)
        settings.edit()
            .putBoolean("isIntro", false)
            .apply()
    }

    fun fadeInHidden(view: View) {
        // The view goes GONE as the animation starts, while alpha runs from its current value to 1
        // over 400 ms.
        ViewAnimator
                .animate(view)
                .alpha(view.alpha, 1f)
                .duration(400L)
                .onStart(HideOnStartListener(view))
                .start()
    }

    fun fadeInVisible(view: View) {
        // The view turns VISIBLE as the animation starts and fades from its current alpha to
        // opaque.
        ViewAnimator
                .animate(view)
                .alpha(view.alpha, 1f)
                .duration(400L)
                .onStart(ShowOnStartListener(view))
                .start()
    }

    /**
     * Formats epoch milliseconds in the device time zone as digits only, from year to
     * milliseconds, with one underscore before the time.
     */
    fun formatTimestamp(timestamp: Long): String = timestampFormat.format(Date(timestamp))

    private val timestampFormat = SimpleDateFormat("yyyyMMdd_HHmmssSSS")

    fun logDownloadEvent(context: Context, isDownload: Boolean, linkDownLoad: String, linkWeb: String, event: String,  exception: String) {
        val bundle = Bundle()
        bundle.putString("link_download", linkDownLoad)
        bundle.putString("link_web_download", linkWeb)
        bundle.putBoolean("is_download", isDownload)
        bundle.putString("sdk_int", Build.VERSION.SDK_INT.toString())
        bundle.putString("exception", exception)
        // The arguments and the platform SDK level go into one bundle, which is logged under the
        // event name.
        Analytics.logEvent(context, event, bundle)
    }

}
