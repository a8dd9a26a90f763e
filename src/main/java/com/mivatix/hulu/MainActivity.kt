package com.mivatix.hulu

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

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppConfig.load(this)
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
}
