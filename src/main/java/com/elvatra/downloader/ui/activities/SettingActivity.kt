/*
 * Settings screen where each row opens a dialog, the privacy page, a share chooser or a clear-data
 * dialog, and one switch stores a Wi-Fi-only flag. The flag lives in the "wifi_only" preferences
 * file under the same key. readWifiOnly seeds the field and the switch in setupClickListeners, and
 * saveWifiOnly writes every change made from the row or the switch. An ad is loaded into
 * rlAdSetting on every onResume, with a shimmer shown while it loads and viewSetting shown instead
 * when it fails.
 */
package com.elvatra.downloader.ui.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import com.elvatra.downloader.R
import com.facebook.shimmer.ShimmerFrameLayout
import unnamed.AboutDialog
import unnamed.AdListener
import unnamed.AdManager
import unnamed.ClearDataDialog
import unnamed.FeedbackDialog
import unnamed.RateDialog
import unnamed.StartupHelper

class SettingActivity : AppCompatActivity() {
    /**
     * In-memory copy of the stored flag, kept equal to the switch by both the row click and the
     * switch listener.
     */
    var wifiOnly: Boolean = false
    /**
     * Shared by the About, policy, share, rate and feedback rows: a click on any of them within
     * 1000 ms of the last accepted one is ignored, e.g. About at 5000 ms then share at 5600 ms
     * opens nothing.
     */
    var lastClickTime: Long = 0
    private var initialItem = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setupClickListeners()
        initialItem = intent.getIntExtra("putItem", 0)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the share chooser or the browser loads the ad
        // again.
        showSettingAd()
    }

    private fun setupClickListeners() {
        wifiOnly = readWifiOnly()
        // Set before the checked-change listener is attached, so this first sync writes nothing
        // back.
        findViewById<Switch>(R.id.swWifi).isChecked = wifiOnly

        findViewById<ImageView>(R.id.imgBackSetting).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.llAbout).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                lastClickTime = SystemClock.elapsedRealtime()
                AboutDialog(this).build().show()
            }
        }

        findViewById<LinearLayout>(R.id.policy).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                lastClickTime = SystemClock.elapsedRealtime()
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(StartupHelper.privacyUrl(this))))
            }
        }

        findViewById<LinearLayout>(R.id.shareFriends).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                lastClickTime = SystemClock.elapsedRealtime()
                val appPackage = packageName
                // Builds the store page link from this app's own package name.
                val url = "https://play.google.com/store/apps/details?id=$appPackage"

                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                shareIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    applicationInfo.loadLabel(packageManager)
                )
                shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                startActivity(Intent.createChooser(shareIntent, "Share link!"))
            }
        }

        findViewById<LinearLayout>(R.id.llRateStar).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                lastClickTime = SystemClock.elapsedRealtime()
                RateDialog(this).configure("rateDialog").show()
            }
        }

        findViewById<LinearLayout>(R.id.llFeedback).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                lastClickTime = SystemClock.elapsedRealtime()
                FeedbackDialog(this, 0).withType("rateDialog").show()
            }
        }

        findViewById<LinearLayout>(R.id.clearHistory).setOnClickListener {
            // The clear rows have no debounce; each click builds a new dialog.
            ClearDataDialog(this).selectAction(0, "", "clearHistory").show()
        }

        findViewById<LinearLayout>(R.id.clearCache).setOnClickListener {
            ClearDataDialog(this).selectAction(0, "", "clearCache").show()
        }

        findViewById<LinearLayout>(R.id.clearCookies).setOnClickListener {
            ClearDataDialog(this).selectAction(0, "", "clearCookies").show()
        }

        findViewById<LinearLayout>(R.id.llDownloadWifi).setOnClickListener {
            if (!wifiOnly) {
                // Changing isChecked also fires the switch listener below, which sets wifiOnly and
                // saves the same value again.
                findViewById<Switch>(R.id.swWifi).isChecked = true
                wifiOnly = true
                saveWifiOnly(true)
            } else {
                findViewById<Switch>(R.id.swWifi).isChecked = false
                wifiOnly = false
                saveWifiOnly(false)
            }
        }

        findViewById<Switch>(R.id.swWifi).setOnCheckedChangeListener { _, isChecked ->
            wifiOnly = isChecked
            if (!isChecked) {
                saveWifiOnly(false)
            } else {
                saveWifiOnly(true)
            }
        }
    }
    private fun saveWifiOnly(value: Boolean) {
        val sharedPref: SharedPreferences = getSharedPreferences("wifi_only", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putBoolean("wifi_only", value)
        // commit writes synchronously on the calling thread; its success result is ignored.
        editor.commit()
    }
    private fun showSettingAd() {
        findViewById<ShimmerFrameLayout>(R.id.shimmerSetting).visibility = View.VISIBLE
        // With ads disabled no load starts and the shimmer stays visible.
        if (AdManager.isEnabled(this)) {
            AdManager.loadAd(this, "ad_setting", object : AdListener {
                override fun onAdLoaded() {
                    findViewById<View>(R.id.rlAdSetting).visibility = View.VISIBLE
                    findViewById<View>(R.id.viewSetting).visibility = View.GONE
                    // Any exception is swallowed; if it comes before the shimmer line, the shimmer
                    // stays visible.
                    try {
                        // Checks again that ads are enabled and an "ad_setting" ad is held; if
                        // not, the empty container stays visible and only the shimmer is hidden.
                        if (AdManager.isEnabled(this@SettingActivity)
                            && AdManager.hasAd(this@SettingActivity, "ad_setting")
                        ) {
                            AdManager.showAd(
                                this@SettingActivity,
                                "ad_setting",
                                findViewById<RelativeLayout>(R.id.rlAdSetting),
                                R.layout.layout_ads_pro
                            )
                        }
                        findViewById<ShimmerFrameLayout>(R.id.shimmerSetting).visibility =
                            View.GONE
                    } catch (e: Exception) {
                    }
                }

                override fun onAdFailed() {
                    findViewById<ShimmerFrameLayout>(R.id.shimmerSetting).visibility = View.GONE
                    findViewById<View>(R.id.viewSetting).visibility = View.VISIBLE
                    findViewById<View>(R.id.rlAdSetting).visibility = View.GONE
                }
            })
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    private fun readWifiOnly(): Boolean {
        // Same file and key as saveWifiOnly; false when nothing was stored yet.
        val sharedPref = applicationContext.getSharedPreferences("wifi_only", Context.MODE_PRIVATE)
        return sharedPref.getBoolean("wifi_only", false)
    }

}
