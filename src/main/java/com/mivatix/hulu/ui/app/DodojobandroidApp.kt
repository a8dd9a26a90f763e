package com.mivatix.hulu.ui.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.ui.navigation.Routes
import com.mivatix.hulu.ui.screens.LoginScreen
import java.util.Locale

/**
 * The app's root: holds the root state and the navigation graph over [Routes].
 */
@Composable
fun DodojobandroidApp() {
    val context = LocalContext.current
    val analytics = remember { FirebaseAnalytics.getInstance(context) }
    val authSessionStore = remember { AuthSessionStore(context) }
    val authSession = remember { mutableStateOf(authSessionStore.load()) }
    val languageState = remember { mutableStateOf(AppLanguage.fromCode(Locale.getDefault().language)) }
    val language = languageState.value
    val copy = AppLocalizations.of(language)
    val showLanguageSheet = remember { mutableStateOf(false) }
    val navController = rememberNavController()

    NavHost(navController = navController, startDestination = Routes.login) {
        composable(Routes.login) {
            LoginScreen(
                copy = copy,
                language = language,
                analytics = analytics,
                onShowLanguage = { showLanguageSheet.value = true },
                onShowPrivacy = {},
                onLogin = {},
                onTestLogin = {},
            )
        }
    }
}
