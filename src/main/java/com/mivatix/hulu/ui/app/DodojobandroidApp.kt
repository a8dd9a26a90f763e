package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivatix.hulu.MainActivity
import com.mivatix.hulu.core.auth.AuthInvalidationBus
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.core.auth.CurrentUserResponse
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.standin.GoogleSignInStep
import com.mivatix.hulu.ui.components.LanguageSheet
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.navigation.RootTab
import com.mivatix.hulu.ui.navigation.Routes
import com.mivatix.hulu.ui.screens.LoginScreen
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The app's root: holds the root state and the navigation graph over [Routes].
 */
@Composable
fun DodojobandroidApp() {
    val context = LocalContext.current
    val mainActivity = context as? MainActivity
    val scope = rememberCoroutineScope()
    val analytics = remember { FirebaseAnalytics.getInstance(context) }
    val authSessionStore = remember { AuthSessionStore(context) }
    val authSession = remember { mutableStateOf(authSessionStore.load()) }
    val appPrefs = remember { context.getSharedPreferences("mivatix_app_prefs", Context.MODE_PRIVATE) }
    val languageState = remember {
        mutableStateOf(AppLanguage.fromCode(appPrefs.getString("language", null) ?: Locale.getDefault().language))
    }
    val language = languageState.value
    val copy = AppLocalizations.of(language)
    val coreCopy = CoreFallbacks.of(language)
    val latestLanguage = rememberUpdatedState(language)
    val latestCoreCopy = rememberUpdatedState(coreCopy)
    val showLanguageSheet = remember { mutableStateOf(false) }
    val currentUser = remember { mutableStateOf<CurrentUserResponse?>(null) }
    val resolvedEntryRoute = remember { mutableStateOf(if (authSession.value.isAuthenticated) Routes.tabs else Routes.login) }
    val hadAuthenticatedSession = remember { mutableStateOf(authSession.value.isAuthenticated) }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val selectedTabRoute = remember { mutableStateOf(RootTab.JOBS.route) }
    val pendingNavigateToJobs = remember { mutableStateOf(false) }
    val pendingAiPrompt = remember { mutableStateOf<String?>(null) }
    val selectedCityIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedJobTypeIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isGoogleSigningIn = remember { mutableStateOf(false) }
    val isFacebookSigningIn = remember { mutableStateOf(false) }
    val isTelegramSigningIn = remember { mutableStateOf(false) }
    val isTestSigningIn = remember { mutableStateOf(false) }
    val lastHandledTelegramCallback = remember { mutableStateOf<String?>(null) }
    val loginManager = remember { LoginManager.getInstance() }
    val facebookCallbackManager = remember { CallbackManager.Factory.create() }
    val navController = rememberNavController()

    DisposableEffect(loginManager, facebookCallbackManager) {
        loginManager.registerCallback(
            facebookCallbackManager,
            FacebookLoginCallback(scope, latestLanguage, authSessionStore, analytics, authSession, isFacebookSigningIn, context, latestCoreCopy),
        )
        FacebookCallbackCleanup(loginManager, facebookCallbackManager)
    }
    DisposableEffect(mainActivity, facebookCallbackManager) {
        mainActivity?.facebookActivityResultHandler = { requestCode, resultCode, data ->
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
        }
        FacebookResultHandlerCleanup(mainActivity)
    }
    LaunchedEffect(mainActivity, language) {
        if (mainActivity == null) return@LaunchedEffect
        mainActivity.telegramCallbackUri.collect(
            TelegramCallbackCollector(
                mainActivity, context, coreCopy, lastHandledTelegramCallback, isTelegramSigningIn,
                language, authSessionStore, analytics, authSession,
            )
        )
    }
    // A session the backend refused: back to signed out, with a word to the user.
    LaunchedEffect(Unit) {
        AuthInvalidationBus.events.collect {
            clearSessionState(
                authSessionStore, authSession, currentUser, selectedCityIds, selectedJobTypeIds,
                pendingAiPrompt, resolvedEntryRoute,
            )
            context.showAppToast(latestCoreCopy.value.sessionExpired)
        }
    }
    // Signed in (at start or just now): the tabs open on Jobs, and the user and device are brought up to date.
    LaunchedEffect(authSession.value.isAuthenticated) {
        if (!authSession.value.isAuthenticated) return@LaunchedEffect
        resolvedEntryRoute.value = Routes.tabs
        pendingNavigateToJobs.value = true
        reportDeviceAndRefreshCurrentUser(authSession, context, language, currentUser, authSessionStore, coreCopy)
    }
    LaunchedEffect(authSession.value.isAuthenticated, showLogoutConfirm.value) {
        redirectToLoginAfterLogout(navController, showLogoutConfirm, authSession, hadAuthenticatedSession)
    }
    LaunchedEffect(pendingNavigateToJobs.value, authSession.value, resolvedEntryRoute.value) {
        navigateToJobsAfterLogin(navController, pendingNavigateToJobs, authSession, resolvedEntryRoute, selectedTabRoute)
    }

    NavHost(navController = navController, startDestination = remember { resolvedEntryRoute.value }) {
        composable(Routes.login) {
            LoginScreen(
                copy = copy,
                language = language,
                analytics = analytics,
                onShowLanguage = { showLanguageSheet.value = true },
                onShowPrivacy = {},
                onLogin = { provider ->
                    when (provider) {
                        LoginProvider.FACEBOOK -> if (mainActivity != null) {
                            isFacebookSigningIn.value = true
                            loginManager.logInWithReadPermissions(mainActivity, listOf("public_profile", "email"))
                        }
                        LoginProvider.TELEGRAM -> {
                            isTelegramSigningIn.value = true
                            scope.launch { startTelegramAuth(language, context, coreCopy, isTelegramSigningIn) }
                        }
                        LoginProvider.GOOGLE -> {
                            val clientId = AppConfig.current.googleClientId
                            if (clientId.isBlank()) {
                                context.showAppToast(coreCopy.googleClientIdMissing)
                            } else {
                                isGoogleSigningIn.value = true
                                scope.launch {
                                    val result = GoogleSignInStep.signIn(clientId)
                                    val idToken = (result as? GoogleSignInStep.Result.SignedIn)?.idToken
                                    if (idToken.isNullOrBlank()) {
                                        isGoogleSigningIn.value = false
                                        context.showAppToast(
                                            if (result is GoogleSignInStep.Result.Cancelled) coreCopy.googleAuthCancelled else coreCopy.googleIdTokenMissing
                                        )
                                    } else {
                                        googleSignIn(idToken, language, authSessionStore, analytics, authSession, isGoogleSigningIn, context, coreCopy)
                                    }
                                }
                            }
                        }
                        // The test account signs in through onTestLogin.
                        LoginProvider.TEST -> Unit
                    }
                },
                onTestLogin = { username ->
                    isTestSigningIn.value = true
                    scope.launch {
                        loginTestAccount(username.trim(), language, authSessionStore, analytics, authSession, isTestSigningIn, context, coreCopy)
                    }
                },
            )
        }
    }

    if (showLanguageSheet.value) {
        LanguageSheet(
            currentLanguage = language,
            onSelect = { selected ->
                showLanguageSheet.value = false
                languageState.value = selected
                appPrefs.edit().putString("language", selected.code).apply()
                if (authSession.value.isAuthenticated) {
                    scope.launch { runCatching { saveCurrentUserLanguage(context, selected) } }
                }
            },
            onDismiss = { showLanguageSheet.value = false },
        )
    }
}
