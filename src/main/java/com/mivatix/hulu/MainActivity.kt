package com.mivatix.hulu

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.ui.app.DodojobandroidApp
import com.mivatix.hulu.ui.theme.DodojobandroidTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppConfig.load(this)
        setContent {
            DodojobandroidTheme {
                DodojobandroidApp()
            }
        }
    }
}
