/*
 * Calls the core API objects directly, with no UI, against StandInBackend started at AppConfig's
 * base URL. signIn logs in with the test account and saves the session, which the later
 * context-taking calls read from the store. The tests cover a refused token clearing the store and
 * emitting on AuthInvalidationBus, and a 404 that keeps the session and carries the server's
 * message. They also cover a company location and an empty intention city making the round trip,
 * and category labels coming back in English.
 */
package com.mivatix.hulu.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mivatix.hulu.core.auth.AuthApi
import com.mivatix.hulu.core.auth.AuthInvalidationBus
import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.core.employer.EmployerApi
import com.mivatix.hulu.core.employer.EmployerCompanyDraft
import com.mivatix.hulu.core.intention.IntentionApi
import com.mivatix.hulu.core.jobs.JobsApi
import com.mivatix.hulu.core.network.ApiException
import com.mivatix.hulu.standin.StandInBackend
import com.mivatix.hulu.ui.app.AppLanguage
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** core/'s calls against the stand-in backend on the settings' base URL. */
@RunWith(RobolectricTestRunner::class)
class CoreAgainstStandInTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val english = AppLanguage.ENGLISH
    private lateinit var backend: StandInBackend

    @Before
    fun start() {
        // AppConfig must be loaded before current is read for the base URL.
        AppConfig.load(context)
        backend = StandInBackend.start(AppConfig.current.apiBaseUrl)
    }

    @After
    fun stop() = backend.stop()

    /**
     * Saving matters: the calls below take only a context and read the token from
     * AuthSessionStore.
     */
    private suspend fun signIn(): AuthSession {
        val result = AuthApi.loginWithTestAccount("testjy", english)
        return AuthSession(result.token, result.userId).also { AuthSessionStore(context).save(it) }
    }

    @Test
    fun refusedSessionIsClearedAndAnnounced() = runBlocking {
        val session = signIn()
        assertEquals("testjy", AuthApi.getCurrentUser(context, english).username)
        backend.expireToken(session.token!!)
        // UNDISPATCHED runs the collector up to its first suspension now, so it is already
        // subscribed when the failing call runs.
        val notified = async(start = CoroutineStart.UNDISPATCHED) { AuthInvalidationBus.events.first() }
        // If the call returned, or threw anything else, the cast fails the test.
        val error = runCatching { AuthApi.getCurrentUser(context, english) }.exceptionOrNull() as ApiException
        assertEquals(401, error.statusCode)
        // Bounded wait: an event that never comes fails the test in five seconds instead of
        // hanging it.
        withTimeout(5_000) { notified.await() }
        assertNull(AuthSessionStore(context).load().token)
    }

    @Test
    fun otherErrorsCarryTheServersMessage() = runBlocking {
        signIn()
        // jd-missing is an id the backend has no job for, so the reply is a 404.
        val error = runCatching { JobsApi.getJdDetail(context, english, "jd-missing") }.exceptionOrNull() as ApiException
        assertEquals(404, error.statusCode)
        assertEquals("job not found", error.message)
        // An error other than 401 leaves the stored session in place.
        assertNotNull(AuthSessionStore(context).load().token)
    }

    @Test
    fun companyLocationIsSaved() = runBlocking {
        signIn()
        val saved = EmployerApi.upsertCompany(context, english, EmployerCompanyDraft(fullName = "Angkor Bakery", location = "KH-12"))
        assertEquals("KH-12", saved.location)
    }

    @Test
    fun intentionWithNoCityComesBackWithNone() = runBlocking {
        signIn()
        // A null city is sent, and reading back must give null rather than an empty or default
        // value.
        IntentionApi.createJobIntention(context, english, listOf("cat_sales"), expectedLocation = null)
        assertNull(IntentionApi.getJobIntention(context)!!.expectedLocation)
    }

    @Test
    fun jobTypeGroupsAreLabelledInTheAppLanguage() = runBlocking {
        signIn()
        // single fails if the group id is absent or appears twice.
        val group = IntentionApi.getJobPositionTree(context, english).single { it.id == "grp_hospitality" }
        assertEquals("Food & Hospitality", group.label)
        assertEquals("Kitchen", group.children.single { it.id == "cat_kitchen" }.label)
    }
}
