/*
 * Shows one downloaded video with the standard playback control bar. It reads a display name and a
 * file path from the launching intent, puts the name in both the title bar and a label, and starts
 * playback right after setting the path.
 */
package com.elvatra.downloader.ui.activities

import android.os.Bundle
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.elvatra.downloader.R

/**
 * Plays the downloaded file given in the extra "path", titled with the extra "name".
 */
class PlayVideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_video)
        // A missing name becomes an empty title instead of null.
        val name = intent.getStringExtra("name") ?: ""
        title = name
        findViewById<TextView>(R.id.txtPlayName).text = name
        val videoView = findViewById<VideoView>(R.id.vvPlayVideo)
        val controller = MediaController(this)
        // Anchoring to the VideoView places the control bar over the video.
        controller.setAnchorView(videoView)
        videoView.setMediaController(controller)
        videoView.setVideoPath(intent.getStringExtra("path"))
        videoView.start()
    }
}
