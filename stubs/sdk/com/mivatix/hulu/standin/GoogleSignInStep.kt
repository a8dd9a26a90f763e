// Stand-in for the Google sign-in step (the app names no Google library): it gets the ID token of the
// Google account the user picks, for the app's web client id. No Google account can be picked here,
// so a sign-in ends as cancelled unless a test has played the user's answer with [answerNext].
package com.mivatix.hulu.standin

object GoogleSignInStep {
    sealed interface Result {
        /** An account signed in; [idToken] is null when it gave no ID token. */
        class SignedIn(val idToken: String?) : Result

        data object Cancelled : Result
    }

    @Volatile
    private var next: Result? = null

    /** Plays the user's answer to the next sign-in (taken once). */
    fun answerNext(result: Result) {
        next = result
    }

    suspend fun signIn(serverClientId: String): Result {
        require(serverClientId.isNotBlank()) { "a web client id is required" }
        return next.also { next = null } ?: Result.Cancelled
    }
}
