/*
 * Narrows the shared chat list to direct chats only, for the Directs tab.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.DirectChannel

class DirectsViewModel : AbstractChannelItemsViewModel() {
    override fun accepts(item: ChannelItem) = item.channel is DirectChannel
}
