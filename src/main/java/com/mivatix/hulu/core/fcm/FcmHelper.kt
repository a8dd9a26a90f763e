/*
 * Wraps the Firebase Messaging token task in a suspend call, so callers get the device token or
 * null instead of registering callbacks.
 */
package com.mivatix.hulu.core.fcm

import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object FcmHelper {
    suspend fun getToken(): String? {
        // A task failure is caught by runCatching and turned into null, but CancellationException
        // is rethrown so cancellation still reaches the caller; a blank token also becomes null.
        return runCatching {
            suspendCancellableCoroutine<String?> { continuation ->
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { token ->
                        if (continuation.isActive) continuation.resume(token)
                    }
                    .addOnFailureListener { error ->
                        if (continuation.isActive) continuation.resumeWithException(error)
                    }
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
