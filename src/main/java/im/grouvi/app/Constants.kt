package im.grouvi.app

class Constants {
    // Named so that the Java callers' Constants.Companion_2 getters reach these values.
    companion object Companion_2 {
        val KEY_TITLE = "title"
        val KEY_LOGIN_PROVIDER = "login_provider"
        val KEY_USER = "user"
        val PHONE_NUMBER = "phone"
        val LOGIN = 1001
    }
}
