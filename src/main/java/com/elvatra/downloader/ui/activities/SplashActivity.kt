/*
 * Launch screen that starts M3u8Service, loads the "ad_start" ad and then moves on. The ad's load
 * or failure, or a 10-second handler fallback, runs showIntroButtons and onProceedRequested, and
 * both check the "isIntro" flag in "myPrefs". With the flag set, MainActivity opens, with the
 * start ad above it when one is held; without it the Start and policy buttons appear and Start
 * leads to TipActivity. onDestroy clears the handler so the fallback cannot fire after the screen
 * is gone.
 */
package com.elvatra.downloader.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elvatra.downloader.R
import com.elvatra.downloader.service.M3u8Service
import com.bumptech.glide.Glide
import unnamed.AdListener
import unnamed.AdManager
import unnamed.AppUtils
import unnamed.StartupHelper

class SplashActivity : AppCompatActivity() {
    /**
     * Shared by both buttons for a 1000 ms debounce.
     */
    private var lastClickTime: Long = 0
    /**
     * Holds only the 10-second fallback; clearing it with null removes every pending callback and
     * message.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.setTransparentStatusBar(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        hideButtons()
        loadSplashImages()
        setupClickListeners()
        loadStartAd()
        startDownloadService()
    }

    private fun startDownloadService() {
        try {
            val intent = Intent(this, M3u8Service::class.java)
            // startService can throw, for example when a background service start is not allowed;
            // the error is only printed and the splash continues.
            startService(intent)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun loadSplashImages() {
        Glide.with(this).load(R.drawable.bg_splash).into(findViewById<ImageView>(R.id.imvSplash))
        Glide.with(this).load(R.drawable.ic_splash).into(findViewById<ImageView>(R.id.imvLogo))
    }

    private fun setupClickListeners() {
        findViewById<TextView>(R.id.btnStart).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                val intent = Intent(this, TipActivity::class.java)
                startActivity(intent)
                finish()
            }
            // Updated on every click, even a rejected one, so taps less than 1000 ms apart keep
            // being ignored; btnPriPo updates it only on accepted clicks.
            lastClickTime = SystemClock.elapsedRealtime()
        }

        findViewById<TextView>(R.id.btnPriPo).setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                lastClickTime = SystemClock.elapsedRealtime()
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(StartupHelper.privacyUrl(this))))
            }
        }
    }

    private fun isIntroDone(): Boolean {
        return applicationContext.getSharedPreferences("myPrefs", Context.MODE_PRIVATE)
            .getBoolean("isIntro", false)
    }

    private fun hideButtons() {
        findViewById<TextView>(R.id.btnStart).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.txtPolicy).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.btnPriPo).visibility = View.INVISIBLE
    }

    private fun showIntroButtons() {
        // Returning users never see the buttons; onProceedRequested sends them on instead.
        if (isIntroDone()) return
        findViewById<TextView>(R.id.btnStart).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txtPolicy).visibility = View.VISIBLE
        findViewById<TextView>(R.id.btnPriPo).visibility = View.VISIBLE
    }

    private fun loadStartAd() {
        // When ads are disabled only the fallback below moves on, after 10000 ms.
        if (AdManager.isEnabled(this)) {
            AdManager.loadAd(this, "ad_start", object : AdListener {
                override fun onAdLoaded() {
                    // Cancels the pending fallback before proceeding.
                    handler.removeCallbacksAndMessages(null)
                    showIntroButtons()
                    onProceedRequested()
                }

                override fun onAdFailed() {
                    handler.removeCallbacksAndMessages(null)
                    showIntroButtons()
                    onProceedRequested()
                }
            })
        }
        // Fallback in case the start ad never reports back.
        handler.postDelayed(Runnable {
            showIntroButtons()
            onProceedRequested()
        }, 10000)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun onProceedRequested() {
        // A finishing screen has already proceeded, or was left: a late ad result opens nothing.
        if (isFinishing) return
        // Without the intro flag the user must press Start instead.
        if (!isIntroDone()) return
        startActivity(Intent(this, MainActivity::class.java))
        // Started after MainActivity so the ad sits above it and closing it lands on the main
        // screen.
        if (AdManager.hasAd(this, "ad_start")) {
            val intent = Intent(this, AdFullScreenActivity::class.java)
            intent.putExtra("key_ad", "ad_start")
            startActivity(intent)
        }
        finish()
    }
}
