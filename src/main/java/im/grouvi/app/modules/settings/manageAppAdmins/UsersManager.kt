package im.grouvi.app.modules.settings.manageAppAdmins

import im.grouvi.app.backend.ApiClient

/** The app's users and their app roles, on the API server. */
class UsersManager : ManageAppAdminsModule.UsersManagerInterface {
    override fun getUsers(page: Int, limit: Int, query: String) = ApiClient.service.getAppUsers(page, limit, query)

    override fun memberize(userId: Long) = ApiClient.service.memberizeAppUser(userId)

    override fun adminize(userId: Long) = ApiClient.service.adminizeAppUser(userId)
}
