// Stand-in for Firebase Instance ID (a push service, not rebuilt; the served versions need
// AndroidX): hands out one push token per app process, as the real service does per install.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {
    val token: String? = UUID.randomUUID().toString()

    companion object {
        private val shared by lazy { FirebaseInstanceId() }

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = shared
    }
}
