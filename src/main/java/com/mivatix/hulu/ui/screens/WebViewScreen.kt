/*
 * Shows one web page full-screen below a back bar, with both system bars in the theme's primary
 * background. AndroidView's factory builds the WebView and calls loadUrl only when the view is
 * created. No update block is given, so a different url on a later recomposition does not reload
 * the page.
 */
package com.mivatix.hulu.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.mivatix.hulu.ui.components.AppBackTopBar
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.ApplySystemBars

/**
 * A web page (the privacy policy, the settings links) under a back bar with its title. Links inside
 * it stay in the page.
 */
@Composable
fun WebViewScreen(title: String, url: String, onBack: () -> Unit) {
    val colors = AppTheme.colors
    // Both bars get the primary background colour, and each is paired with the negation of isDark.
    ApplySystemBars(colors.backgroundPrimary, !colors.isDark, colors.backgroundPrimary, !colors.isDark)
    Scaffold(
        topBar = { AppBackTopBar(title = title, onBack = onBack, backgroundColor = colors.backgroundPrimary) },
        containerColor = colors.backgroundPrimary,
    ) { padding ->
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    webViewClient = WebViewClient()
                    settings.javaScriptEnabled = true
                    // The Scaffold padding applied below keeps the page clear of the top bar.
                    loadUrl(url)
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        )
    }
}
