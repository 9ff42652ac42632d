package com.elvatra.downloader

import android.app.Application
import android.content.Context
import com.orhanobut.hawk.Hawk
import unnamed.Bootstrap
import unnamed.BaseApplication
import unnamed.ComponentRegistry
import unnamed.DefaultBootstrapListener
import unnamed.DownloadManager
import unnamed.StartupHelper
import unnamed.TrackerService

class MainApp : BaseApplication() {
    override fun onCreate() {
        super.onCreate()
        val context: Context = this
        Bootstrap.run(StartupHelper.createConfig(context), DefaultBootstrapListener(this as Application))
        ComponentRegistry.register(
            TrackerService::class.java
        )
        DownloadManager.init(applicationContext)
        // Hawk must be built here before any code calls Hawk.get or Hawk.put; the application
        // object is created before the app's other components.
        Hawk.init(context).build()
    }
}
