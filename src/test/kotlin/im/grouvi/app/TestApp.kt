package im.grouvi.app

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.soloader.SoLoader
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import stubs.server.ApiServer
import java.net.ServerSocket
import java.util.Properties

/**
 * The host's part under Robolectric: native loading off (the host has no native library folder),
 * the API server stand-in and an MQTT broker running on loopback ports that the app is pointed at.
 * Fresco's image memory and resizing are set to their Java forms, as its native ones can't load.
 */
class TestApp : App() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        System.setProperty("api.base.url", server.url)
        System.setProperty("mqtt.broker.url", broker)
        super.onCreate()
        Fresco.shutDown()
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build())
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
