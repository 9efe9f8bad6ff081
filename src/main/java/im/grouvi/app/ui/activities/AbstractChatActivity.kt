package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView

import im.grouvi.app.GsonFactory
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.Membership

/**
 * A chat. Its messages come with the work on the chat screen; for now it opens under the
 * channel's title.
 */
abstract class AbstractChatActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatBackground = ImageView(this).apply { setBackgroundColor(Color.parseColor(Preferences.chatBackground)) }
        contentWrapper?.addView(chatBackground, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        intent.getStringExtra(keyChannel)?.let { setToolbarTitle(GsonFactory.gson.fromJson(it, Channel::class.java).displayTitle) }
    }

    companion object {
        const val keyMembership = "membership"
        const val keyChannel = "channel"
        const val keySerial = "serial"

        fun start(context: Context, membership: Membership? = null, channel: Channel? = null, message: Any? = null, serial: Long? = null) {
            context.startActivity(Intent(context, ChatActivity::class.java).apply {
                membership?.let { putExtra(keyMembership, it.toJsonString()) }
                channel?.let { putExtra(keyChannel, it.toJsonString()) }
                serial?.let { putExtra(keySerial, it) }
            })
        }
    }
}

class ChatActivity : AbstractChatActivity()
