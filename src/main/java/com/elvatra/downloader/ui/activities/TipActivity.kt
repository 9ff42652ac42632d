/*
 * Runs a three-page tutorial in a ViewPager with one button that both advances and finishes. The
 * page-change listener swaps the button label on the last page. The click handler reads the
 * pager's current page, so swiping and tapping stay in step. finishTutorial then uses the
 * launching intent to decide whether to hand off to MainActivity.
 */
package com.elvatra.downloader.ui.activities

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.elvatra.downloader.R
import unnamed.TabPagerAdapter
import unnamed.TipOneFragment
import unnamed.TipThreeFragment
import unnamed.TipTwoFragment

/**
 * The three-page tutorial. Next moves one page on; on the last page it opens MainActivity, or,
 * when started with the extra "backSetting" (from the Process and Finished pages), just closes.
 */
class TipActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tip)
        val adapter = TabPagerAdapter(supportFragmentManager)
        adapter.addPage(TipOneFragment(), "")
        adapter.addPage(TipTwoFragment(), "")
        adapter.addPage(TipThreeFragment(), "")
        val pager = findViewById<ViewPager>(R.id.vpTip)
        val btnNext = findViewById<TextView>(R.id.btnTipNext)
        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // This runs for swipes as well as taps, so the label also changes when the user
                // swipes to the end. With count 3, position 2 shows the done text.
                btnNext.setText(if (position == adapter.count - 1) R.string.tip_done else R.string.tip_next)
            }
        })
        btnNext.setOnClickListener {
            // Comparing against count - 1 means a tap on page 2 (the last of 0..2) finishes
            // instead of moving past the end.
            if (pager.currentItem < adapter.count - 1) {
                pager.currentItem = pager.currentItem + 1
            } else {
                finishTutorial()
            }
        }
    }

    private fun finishTutorial() {
        // Only the presence of the extra matters, not its value.
        if (intent.getStringExtra("backSetting") == null) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        // finish() runs in both cases, so the tutorial does not stay on the back stack.
        finish()
    }
}
