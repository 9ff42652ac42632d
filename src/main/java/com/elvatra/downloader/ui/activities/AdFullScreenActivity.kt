/*
 * Shows one full-screen ad chosen by the "key_ad" extra. "ad_start" is shown at once, while
 * "ad_trigger" is first loaded behind a progress bar and then shown through the same showStartAd
 * path. Whatever the key, onCreate also starts a six-second countdown and wires the close button.
 * The countdown's finish sets closeEnabled, which the close click checks unless the "backads"
 * extra lets it close at once. onDestroy cancels the timer so its finish no longer runs against a
 * destroyed screen.
 */
package com.elvatra.downloader.ui.activities

import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elvatra.downloader.R
import com.bumptech.glide.Glide
import unnamed.AdConfig
import unnamed.AdListener
import unnamed.AdManager
import unnamed.AdSdk

class AdFullScreenActivity : AppCompatActivity() {
    /**
     * Set only when the countdown finishes; until then a close click does nothing unless
     * backAdsTarget is "backads".
     */
    private var closeEnabled = false
    var backAdsTarget: String? = null
        private set
    private var adSdk: AdSdk? = null
    private var countdown: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        applyStatusBarStyle()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad_full_screen)
        val config = AdConfig.Builder(this).build()
        adSdk = AdSdk.getInstance()
        AdSdk.getInstance().init(config)
        // Any other or missing key shows no ad, but the countdown and close button below are still
        // set up.
        if (intent.getStringExtra("key_ad") == "ad_start") {
            showStartAd()
        } else if (intent.getStringExtra("key_ad") == "ad_trigger") {
            loadTriggerAd()
        }

        startCountdown()
        setupCloseButton()
    }

    private fun loadTriggerAd() {
        val proAds = findViewById<ProgressBar>(R.id.proAds)
        proAds.visibility = View.VISIBLE
        // When ads are disabled nothing is loaded and the progress bar stays visible; the screen
        // can still be closed after the countdown.
        if (AdManager.isEnabled(this)) {
            AdManager.loadAd(this, "ad_trigger", object : AdListener {
                override fun onAdLoaded() {
                    // showStartAd reads "key_ad" again, so here it shows the "ad_trigger" ad.
                    this@AdFullScreenActivity.showStartAd()
                    findViewById<ProgressBar>(R.id.proAds).visibility =
                        View.GONE
                }

                override fun onAdFailed() {
                    Toast.makeText(
                        applicationContext,
                        applicationContext.getString(R.string.no_trigger),
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
            })
        }
    }

    private fun showStartAd() {
        val adKey = intent.getStringExtra("key_ad")
        AdManager.showAd(this, adKey, findViewById<RelativeLayout>(R.id.rlAdContainer), R.layout.layout_ad_fullscreen)
        if (!isFinishing) {
            // Skipped once the screen is finishing, so no image load starts for a closing screen.
            Glide.with(this).load(R.drawable.bg_ads).into(findViewById<ImageView>(R.id.imgBgAds))
        }
    }

    // The close button only appears once the six-second countdown has run out.
    private fun startCountdown() {
        countdown = object : CountDownTimer(6000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 5999 ms left shows "5".
                findViewById<TextView>(R.id.txtTimeAds).text = (millisUntilFinished / 1000).toString()
            }

            override fun onFinish() {
                closeEnabled = true
                findViewById<View>(R.id.rcCloseAds).visibility = View.VISIBLE
                findViewById<View>(R.id.txtTimeAds).visibility = View.GONE
            }
        }.start()
    }

    private fun setupCloseButton() {
        backAdsTarget = intent.getStringExtra("backads")

        findViewById<ImageView>(R.id.imgCloseAds).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (this@AdFullScreenActivity.backAdsTarget == "backads") {
                    this@AdFullScreenActivity.finish()
                } else if (this@AdFullScreenActivity.closeEnabled) {
                    this@AdFullScreenActivity.finish()
                }
            }
        })
    }

    override fun onDestroy() {
        countdown?.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (backAdsTarget == "backads") {
            finish()
        } else {
            finish()
        }
    }

    fun applyStatusBarStyle() {
        // statusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.color_ads)
        }
    }
}
