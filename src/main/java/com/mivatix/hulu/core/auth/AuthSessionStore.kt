/*
 * Stores an AuthSession's token and user id in app-private shared preferences, so load returns
 * what the last save wrote, with null for a field never saved or removed by clear.
 */
package com.mivatix.hulu.core.auth

import android.content.Context

class AuthSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): AuthSession {
        return AuthSession(
            token = prefs.getString(KEY_TOKEN, null),
            userId = prefs.getString(KEY_USER_ID, null)
        )
    }

    fun save(session: AuthSession) {
        // apply writes to disk in the background, but the in-memory values update at once, so a
        // load straight after sees them; a null token or user id removes that key.
        prefs.edit()
            .putString(KEY_TOKEN, session.token)
            .putString(KEY_USER_ID, session.userId)
            .apply()
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .apply()
    }

    private companion object {
        const val PREFS_NAME = "mivatix_auth_session"
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "user_id"
    }
}
