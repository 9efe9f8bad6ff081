/*
 * Channel items narrowed to those whose channel is a GroupChannel.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.GroupChannel

class GroupsViewModel : AbstractChannelItemsViewModel() {
    override fun accepts(item: ChannelItem) = item.channel is GroupChannel
}
