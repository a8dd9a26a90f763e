package com.mivatix.hulu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.ui.app.APP_PREFS_NAME
import com.mivatix.hulu.ui.app.DodojobandroidApp
import com.mivatix.hulu.ui.theme.DodojobandroidTheme
import com.mivatix.hulu.ui.theme.ThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainActivity : ComponentActivity() {
    /** Set by the root while it shows: hands Facebook login results to its CallbackManager. */
    var facebookActivityResultHandler: ((Int, Int, Intent?) -> Boolean)? = null

    private val telegramCallbacks = MutableStateFlow<Uri?>(null)

    /** The Telegram sign-in callback link (mivatix://auth/telegram?code=… or ?error=…) last opened. */
    val telegramCallbackUri: StateFlow<Uri?> = telegramCallbacks.asStateFlow()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppConfig.load(this)
        takeTelegramCallback(intent)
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

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeTelegramCallback(intent)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (facebookActivityResultHandler?.invoke(requestCode, resultCode, data) == true) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    /** Called once a callback link is handled, so a recreated activity doesn't hand it over again. */
    fun consumeTelegramCallback(uri: Uri) {
        if (intent?.data == uri) intent.data = null
        telegramCallbacks.compareAndSet(uri, null)
    }

    private fun takeTelegramCallback(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == TELEGRAM_CALLBACK_SCHEME && uri.host == TELEGRAM_CALLBACK_HOST && uri.path == TELEGRAM_CALLBACK_PATH) {
            telegramCallbacks.value = uri
        }
    }

    private companion object {
        // The callback link's parts; the manifest's intent filter names the same.
        const val TELEGRAM_CALLBACK_SCHEME = "mivatix"
        const val TELEGRAM_CALLBACK_HOST = "auth"
        const val TELEGRAM_CALLBACK_PATH = "/telegram"
    }
}
