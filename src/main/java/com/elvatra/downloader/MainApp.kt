/*
 * Application subclass whose onCreate runs startup in a fixed order after the base class:
 * bootstrap with a config built from this app, then component registration, then download manager
 * setup, then Hawk key-value storage.
 */
package com.elvatra.downloader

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
        Bootstrap.run(StartupHelper.createConfig(this), DefaultBootstrapListener(this))
        ComponentRegistry.register(
            TrackerService::class.java
        )
        DownloadManager.init(applicationContext)
        // Hawk reads and writes only work after init(...).build(), so any storage access in
        // startup code above this line would run too early.
        Hawk.init(this).build()
    }
}
