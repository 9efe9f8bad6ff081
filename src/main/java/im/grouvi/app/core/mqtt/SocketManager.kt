package im.grouvi.app.core.mqtt

import im.grouvi.app.App
import im.grouvi.app.AppSession
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * The live connection of the session user to the message broker (MQTT), where the server publishes
 * what concerns the user on the user's topic. The broker's address is a setting: the system property
 * mqtt.broker.url (e.g. tcp://host:1883); when it is unset there is no socket.
 */
object SocketManager {
    private var client: MqttAsyncClient? = null

    val brokerUrl: String? get() = System.getProperty("mqtt.broker.url")?.takeIf { it.isNotBlank() }

    val isConnected get() = client?.isConnected == true

    fun userTopic(userId: Long) = "users/$userId"

    /** Connects as the session user (user id and session token), unless already connected; it reconnects by itself. */
    @Synchronized
    fun connect() {
        val url = brokerUrl ?: return
        val token = AppSession.getToken() ?: return
        val user = AppSession.getUser() ?: return
        if (client != null) return
        val mqtt = MqttAsyncClient(url, AppSession.getDeviceId(), MemoryPersistence())
        mqtt.setCallback(object : MqttCallbackExtended {
            // A clean session loses its subscription on every reconnect, so it is made each time.
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                mqtt.subscribe(userTopic(user.id), 1)
            }

            override fun connectionLost(cause: Throwable?) = App.loge("Socket connection lost: $cause")

            override fun messageArrived(topic: String, message: MqttMessage) = App.logd("Socket message on $topic: $message")

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        mqtt.connect(MqttConnectOptions().apply {
            userName = user.id.toString()
            password = token.toCharArray()
            isAutomaticReconnect = true
            isCleanSession = true
        }, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) = App.logd("Socket connected to $url")

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) = App.loge("Socket connection failed: $exception")
        })
        client = mqtt
    }

    @Synchronized
    fun disconnect() {
        client?.let {
            runCatching { it.disconnectForcibly(0, 1000) }
            runCatching { it.close(true) }
        }
        client = null
    }
}
