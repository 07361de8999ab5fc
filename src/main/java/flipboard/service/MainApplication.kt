/*
 * Creates the shared AppManager as soon as the application starts, before anything else reads
 * AppManager.instance.
 */
package flipboard.service

import android.app.Application

/**
 * The app's start, declared in the manifest: creates the one AppManager.
 */
class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppManager.instance = AppManager(this)
    }
}
