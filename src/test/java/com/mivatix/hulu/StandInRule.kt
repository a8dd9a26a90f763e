/*
 * A JUnit rule that starts StandInBackend before each test, at the base URL from the app's string
 * resource, and stops it after. When a username is given, it creates that user's session on the
 * backend and saves the token and user id through AuthSessionStore. Used as the outer rule around
 * the activity rule, so the saved session is there when MainActivity first reads it.
 */
package com.mivatix.hulu

import android.content.Context
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.standin.StandInBackend
import com.mivatix.hulu.standin.StandInSession
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in backend at the app's own base-URL setting for one test; with a user name it
 * also signs that user in on the backend and saves the session the way the app saves it.
 */
class StandInRule(private val username: String? = null) : ExternalResource() {
    /**
     * Set in before(); reading it before the rule has run throws.
     */
    lateinit var backend: StandInBackend
    /**
     * Stays null when no username was given.
     */
    var session: StandInSession? = null

    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // FileProvider keeps the file roots it first resolved in a static map, but each test has
        // its own app data folder: forget the last test's roots.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // Uses the same resource the app reads for its base URL, so the app's calls reach this
        // backend.
        backend = StandInBackend.start(context.getString(R.string.api_base_url))
        session = username?.let { backend.createSession(it) }?.also {
            AuthSessionStore(context).save(AuthSession(it.token, it.userId))
        }
    }

    override fun after() {
        backend.stop()
    }
}
