package im.grouvi.app

import com.facebook.soloader.SoLoader
import stubs.server.ApiServer

/**
 * The host's part under Robolectric: native loading off (the host has no native library folder)
 * and the API server stand-in running on a loopback port that the app is pointed at.
 */
class TestApp : App() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        System.setProperty("api.base.url", server.url)
        super.onCreate()
    }

    companion object {
        val server by lazy { ApiServer().apply { start() } }
    }
}
