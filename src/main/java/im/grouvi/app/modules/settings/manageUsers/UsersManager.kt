/*
 * Serves both the users screen and the blocked users screen from one class. Each method forwards
 * its arguments to one ApiClient.service call and returns that call's result unchanged.
 */
package im.grouvi.app.modules.settings.manageUsers

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.modules.settings.blockedUsers.BlockedUsersModule

/** The app's users as its admins manage them on the API server: listed, blocked and verified. */
class UsersManager : ManageUsersModule.UsersManagerInterface, BlockedUsersModule.BlockedUsersManagerInterface {
    override fun getUsers(page: Int, limit: Int, query: String) = ApiClient.service.getAppUsers(page, limit, query)

    override fun verifyUser(userId: Long) = ApiClient.service.verifyAppUser(userId)

    override fun unverifyUser(userId: Long) = ApiClient.service.unverifyAppUser(userId)

    override fun blockUser(userId: Long) = ApiClient.service.blockAppUser(userId)

    override fun unblockUser(userId: Long) = ApiClient.service.unblockAppUser(userId)

    /**
     * Unlike getUsers, the blocked list takes no query.
     */
    override fun getBlockedUsers(page: Int, limit: Int) = ApiClient.service.getBlockedAppUsers(page, limit)
}
