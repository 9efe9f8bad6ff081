package im.grouvi.app

class Constants {
    companion object {
        val KEY_TITLE = "title"
        val KEY_LOGIN_PROVIDER = "login_provider"
        val KEY_USER = "user"
        val PHONE_NUMBER = "phone"
        val LOGIN = 1001
        val REQUEST_CODE_PERMISSION = 1002
        /** The most photos and videos one message carries. */
        val MEDIA_UPLOAD_LIMIT = 10
        /** The longest video that may be sent, in milliseconds (as MediaStore counts). */
        val MAX_VIDEO_DURATION = 5 * 60 * 1000L
    }
}
