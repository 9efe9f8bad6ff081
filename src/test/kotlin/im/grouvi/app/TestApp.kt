package im.grouvi.app

import com.facebook.soloader.SoLoader
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import stubs.server.ApiServer
import java.net.ServerSocket
import java.util.Properties

/**
 * The host's part under Robolectric: native loading off (the host has no native library folder),
 * the API server stand-in and an MQTT broker running on loopback ports that the app is pointed at.
 */
class TestApp : App() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        System.setProperty("api.base.url", server.url)
        System.setProperty("mqtt.broker.url", broker)
        super.onCreate()
    }

    companion object {
        val server by lazy { ApiServer().apply { start() } }

        val broker by lazy {
            val port = ServerSocket(0).use { it.localPort }
            Server().startServer(MemoryConfig(Properties().apply {
                setProperty("host", "127.0.0.1")
                setProperty("port", port.toString())
                setProperty("allow_anonymous", "true")
                setProperty("persistence_enabled", "false")
            }))
            "tcp://127.0.0.1:$port"
        }
    }
}
