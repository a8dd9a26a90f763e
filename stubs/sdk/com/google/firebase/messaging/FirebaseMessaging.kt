// Stand-in for Firebase Messaging (com.google.firebase:firebase-messaging): no push token can be had
// offline, so this hands out a token made on this machine, once per process, through a real Task.
// Only the members the app calls (core/fcm/FcmHelper.kt) are here.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val deviceToken: String = "fcm-" + UUID.randomUUID().toString().replace("-", "")

    /**
     * Always already complete with this process's fixed value, while Firebase fetches its token
     * asynchronously.
     */
    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
