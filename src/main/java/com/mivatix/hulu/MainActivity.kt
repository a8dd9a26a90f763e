/*
 * Hosts the Compose root and turns incoming intents into events for it. onCreate loads AppConfig
 * before anything reads it, installs the crash handler, then reads the launch intent, and
 * onNewIntent reads each later intent the same way. A Telegram sign-in callback goes into a state
 * flow that the root collects and later clears through consumeTelegramCallback. Share links and
 * notification job ids go into conflated channels exposed as flows. The root plugs its Facebook
 * result handler into a field that onActivityResult asks first.
 */
package com.mivatix.hulu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.ui.app.APP_PREFS_NAME
import com.mivatix.hulu.ui.app.DodojobandroidApp
import com.mivatix.hulu.ui.navigation.AppDeepLink
import com.mivatix.hulu.ui.theme.DodojobandroidTheme
import com.mivatix.hulu.ui.theme.ThemeMode
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

class MainActivity : ComponentActivity() {
    /** Set by the root while it shows: hands Facebook login results to its CallbackManager. */
    var facebookActivityResultHandler: ((Int, Int, Intent?) -> Boolean)? = null

    private val telegramCallbacks = MutableStateFlow<Uri?>(null)

    /** The Telegram sign-in callback link (mivatix://auth/telegram?code=… or ?error=…) last opened. */
    val telegramCallbackUri: StateFlow<Uri?> = telegramCallbacks.asStateFlow()

    // Each link or tapped notification is handed to the root once, even if it arrives before the
    // root collects.
    private val deepLinkChannel = Channel<AppDeepLink>(Channel.CONFLATED)
    /**
     * CONFLATED keeps just the newest unsent value, so two notification taps before the root
     * collects leave only the second job id. trySend on it never fails for lack of room.
     */
    private val notificationJobIdChannel = Channel<String>(Channel.CONFLATED)

    /** Job share links (share_link_base_url/jds/ID) and the jobs link (share_link_base_url/jobs) opened. */
    val deepLinks: Flow<AppDeepLink> = deepLinkChannel.receiveAsFlow()

    /** The job id of a tapped push notification (extra [EXTRA_JOB_ID]). */
    val notificationJobIds: Flow<String> = notificationJobIdChannel.receiveAsFlow()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before takeLinkOrNotification, which reads AppConfig.current; reading that
        // lateinit field before load throws.
        AppConfig.load(this)
        AnalyticsTracker.installCrashHandler(FirebaseAnalytics.getInstance(this), this)
        // Taken on every create, recreation included. Whether the link is still on the intent then
        // depends on consumeTelegramCallback having nulled the intent's data.
        takeTelegramCallback(intent)
        // A recreated activity keeps its first intent: its link or notification was handed on already.
        if (savedInstanceState == null) takeLinkOrNotification(intent)
        setContent {
            // The theme mode chosen in settings, kept in the app preferences across restarts.
            val themeMode = remember {
                val saved = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE).getString("theme_mode", null)
                mutableStateOf(ThemeMode.entries.firstOrNull { it.name == saved } ?: ThemeMode.SYSTEM)
            }
            DodojobandroidTheme(themeMode.value) {
                DodojobandroidApp(themeMode)
            }
        }
    }

    /**
     * setIntent is not called, so the activity's intent stays the launch one, and
     * consumeTelegramCallback can only null the data of that intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeTelegramCallback(intent)
        takeLinkOrNotification(intent)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // True means the Facebook callback manager took the result, so the default handling is
        // skipped. With no handler set, the call falls through.
        if (facebookActivityResultHandler?.invoke(requestCode, resultCode, data) == true) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    /** Called once a callback link is handled, so a recreated activity doesn't hand it over again. */
    fun consumeTelegramCallback(uri: Uri) {
        if (intent?.data == uri) intent.data = null
        // Clears the flow only if it still holds this URI, so a newer callback that arrived
        // meanwhile stays pending.
        telegramCallbacks.compareAndSet(uri, null)
    }

    private fun takeTelegramCallback(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == TELEGRAM_CALLBACK_SCHEME && uri.host == TELEGRAM_CALLBACK_HOST && uri.path == TELEGRAM_CALLBACK_PATH) {
            telegramCallbacks.value = uri
        }
    }

    private fun takeLinkOrNotification(intent: Intent?) {
        // Checked apart from the link, so one intent can yield both a job id and a link; a blank
        // job id is dropped.
        intent?.getStringExtra(EXTRA_JOB_ID)?.takeIf { it.isNotBlank() }?.let { notificationJobIdChannel.trySend(it) }
        val link = intent?.data?.toString() ?: return
        val base = AppConfig.current.shareLinkBaseUrl.trimEnd('/')
        // For example, base BASE/ trims to BASE, and BASE/jds/42/?ref=a becomes /jds/42 once the
        // prefix, the query and the trailing slash go. removePrefix returns the link unchanged
        // when the prefix is absent, and takeIf turns that into an early return.
        val path = link.removePrefix(base).takeIf { it != link }?.substringBefore('?')?.trimEnd('/') ?: return
        when {
            path == "/jobs" -> deepLinkChannel.trySend(AppDeepLink.Jobs)
            // The length check rejects an empty id after /jds/. The id is URL-decoded, so
            // /jds/a%20b yields "a b".
            path.startsWith("/jds/") && path.length > "/jds/".length ->
                deepLinkChannel.trySend(AppDeepLink.JobDetail(Uri.decode(path.removePrefix("/jds/"))))
        }
    }

    companion object {
        /** The extra a push notification's tap intent carries the job id in. */
        const val EXTRA_JOB_ID = "job_id"

        // The callback link's parts; the manifest's intent filter names the same.
        private const val TELEGRAM_CALLBACK_SCHEME = "mivatix"
        private const val TELEGRAM_CALLBACK_HOST = "auth"
        private const val TELEGRAM_CALLBACK_PATH = "/telegram"
    }
}
