package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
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
import com.mivatix.hulu.core.jobs.DictionaryConfigResponse
import com.mivatix.hulu.core.jobs.DictionaryItemResponse
import com.mivatix.hulu.core.jobs.HotJobPositionCategoryConfigItem
import com.mivatix.hulu.core.jobs.HotJobPositionItem
import com.mivatix.hulu.core.jobs.JdInteractionType
import com.mivatix.hulu.core.jobs.JobLocationLabelCache
import com.mivatix.hulu.core.jobs.JobsApi
import com.mivatix.hulu.core.intention.IntentionApi
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.standin.GoogleSignInStep
import com.mivatix.hulu.ui.components.CityPickerSheet
import com.mivatix.hulu.ui.components.JobTypePickerSheet
import com.mivatix.hulu.ui.components.LanguageSheet
import com.mivatix.hulu.ui.components.resolvePickerNodeLabels
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.navigation.RootTab
import com.mivatix.hulu.ui.navigation.Routes
import com.mivatix.hulu.ui.screens.CategoryJobsScreen
import com.mivatix.hulu.ui.screens.LoginScreen
import com.mivatix.hulu.ui.screens.SearchScreen
import com.mivatix.hulu.ui.screens.TabsScreen
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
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
    val navController = rememberNavController()
    val resolvedEntryRoute = remember {
        mutableStateOf(if (authSession.value.isAuthenticated) Routes.tabs else Routes.login)
    }

    // Signing in and out.
    val hadAuthenticatedSession = remember { mutableStateOf(authSession.value.isAuthenticated) }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val pendingNavigateToJobs = remember { mutableStateOf(false) }
    val isGoogleSigningIn = remember { mutableStateOf(false) }
    val isFacebookSigningIn = remember { mutableStateOf(false) }
    val isTelegramSigningIn = remember { mutableStateOf(false) }
    val isTestSigningIn = remember { mutableStateOf(false) }
    val lastHandledTelegramCallback = remember { mutableStateOf<String?>(null) }
    val loginManager = remember { LoginManager.getInstance() }
    val facebookCallbackManager = remember { CallbackManager.Factory.create() }

    // What the tabs show: loaded for the signed-in user in the current language.
    val currentUser = remember { mutableStateOf<CurrentUserResponse?>(null) }
    val favorites = remember { mutableStateListOf<String>() }
    val selectedTabRoute = remember { mutableStateOf(RootTab.JOBS.route) }
    val pendingAiPrompt = remember { mutableStateOf<String?>(null) }
    val searchHistory = remember { mutableStateListOf<String>().apply { addAll(loadSearchHistory(context)) } }
    val dictionaryConfig = remember { mutableStateOf(emptyDictionaryConfig()) }
    val jobPositionDictionary = remember { mutableStateOf<List<DictionaryItemResponse>>(emptyList()) }
    val hotJobPositions = remember { mutableStateOf<List<HotJobPositionItem>>(emptyList()) }
    val hotJobCategoryConfigs = remember { mutableStateOf<List<HotJobPositionCategoryConfigItem>>(emptyList()) }
    val locationTree = remember { mutableStateOf<List<PickerNode>>(emptyList()) }
    val jobTypeTree = remember { mutableStateOf<List<PickerNode>>(emptyList()) }
    val isLocationLoading = remember { mutableStateOf(false) }
    val isJobTypeLoading = remember { mutableStateOf(false) }
    val selectedCityIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedJobTypeIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showCitySheet = remember { mutableStateOf(false) }
    val showTypeSheet = remember { mutableStateOf(false) }
    val employerPostedJobsBadge = remember { mutableStateOf(0) }
    val onToggleSave = ToggleFavoriteHandler(scope, favorites, context, language, copy, coreCopy)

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
    // A session the backend refused: back to signed out, with a word to the user (once, however
    // many requests it refused).
    LaunchedEffect(Unit) {
        AuthInvalidationBus.events.collect {
            if (!authSession.value.isAuthenticated) return@collect
            clearSessionState(
                authSessionStore, authSession, currentUser, selectedCityIds, selectedJobTypeIds,
                pendingAiPrompt, resolvedEntryRoute,
            )
            context.showAppToast(latestCoreCopy.value.sessionExpired)
        }
    }
    // Signed in (at start or just now): the tabs, on Jobs; the device and the user brought up to date.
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

    LaunchedEffect(authSession.value, language) {
        if (!authSession.value.isAuthenticated) return@LaunchedEffect
        launch {
            runCatching { JobsApi.listInteractionJds(context, language, JdInteractionType.FAVORITED, limit = 100) }
                .onSuccess { data -> favorites.clear(); favorites.addAll(data.list.map { it.job.id }.distinct()) }
        }
        launch {
            runCatching { JobsApi.getDictionaryConfig(context, language) }.onSuccess {
                dictionaryConfig.value = it
                jobPositionDictionary.value = it.jobPosition
            }
        }
        launch { runCatching { JobsApi.getHotJobPositionCategories(context, language) }.onSuccess { hotJobPositions.value = it.items } }
        launch { runCatching { JobsApi.getHotJobPositionCategoryConfigs(context, language) }.onSuccess { hotJobCategoryConfigs.value = it.items } }
        launch {
            isLocationLoading.value = true
            runCatching { loadLocationTree(context, language, copy) }.onSuccess {
                JobLocationLabelCache.update(it)
                locationTree.value = it
            }
            isLocationLoading.value = false
        }
        launch {
            isJobTypeLoading.value = true
            runCatching { IntentionApi.getJobPositionTree(context, language) }.onSuccess { jobTypeTree.value = it }
            isJobTypeLoading.value = false
        }
    }

    NavHost(navController = navController, startDestination = resolvedEntryRoute.value) {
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
        composable(Routes.tabs) {
            TabsScreen(
                copy = copy,
                language = language,
                analytics = analytics,
                selectedTabRoute = selectedTabRoute.value,
                onSelectTab = { selectedTabRoute.value = it },
                pendingAiPrompt = pendingAiPrompt.value,
                onConsumePendingAiPrompt = { pendingAiPrompt.value = null },
                selectedCityIds = selectedCityIds.value,
                selectedJobTypeIds = selectedJobTypeIds.value,
                isJobTypeLoading = isJobTypeLoading.value,
                jobPositionDictionary = jobPositionDictionary.value,
                jobTypeTree = jobTypeTree.value,
                hotJobPositions = hotJobPositions.value,
                hotJobCategoryConfigs = hotJobCategoryConfigs.value,
                selectedCities = resolvePickerNodeLabels(locationTree.value, selectedCityIds.value),
                selectedJobTypes = resolvePickerNodeLabels(jobTypeTree.value, selectedJobTypeIds.value),
                favorites = favorites,
                currentUser = currentUser.value,
                telegramGroupLink = null,
                onTabsShown = {},
                onShowLanguage = { showLanguageSheet.value = true },
                onOpenCityPicker = { showCitySheet.value = true },
                onOpenJobTypePicker = { showTypeSheet.value = true },
                onApplyJobTypeSelection = { selectedJobTypeIds.value = it },
                onOpenSearch = { navController.navigate(Routes.search) },
                onOpenCategory = { navController.navigate(Routes.categoryJobs(it)) },
                onOpenDetail = { navController.navigate(Routes.detail(it)) },
                onToggleSave = onToggleSave,
                onOpenTelegramGroup = {},
                onOpenFeedback = { navController.navigate(Routes.feedback) },
                onOpenSettings = { navController.navigate(Routes.settings) },
                onOpenProfileEditor = {},
                onOpenProfileRecords = { navController.navigate(Routes.profileRecords(it.route)) },
                postedJobsBadgeCount = employerPostedJobsBadge.value,
                onOpenEmployerJobs = { navController.navigate(Routes.employerJobs) },
            )
        }
        composable(Routes.search) {
            SearchScreen(
                copy = copy,
                analytics = analytics,
                language = language,
                searchHistory = searchHistory,
                onBack = { navController.popBackStack() },
                onSubmit = { term ->
                    addSearchHistory(context, searchHistory, term)
                    pendingAiPrompt.value = term
                    selectedTabRoute.value = RootTab.AI.route
                    navController.popBackStack(Routes.tabs, inclusive = false)
                },
                onOpenDetail = { navController.navigate(Routes.detail(it)) },
            )
        }
        composable(Routes.categoryJobs) { entry ->
            CategoryJobsScreen(
                copy = copy,
                language = language,
                analytics = analytics,
                categoryId = entry.arguments?.getString("categoryId").orEmpty(),
                selectedCityIds = selectedCityIds.value,
                selectedCities = resolvePickerNodeLabels(locationTree.value, selectedCityIds.value),
                jobPositionDictionary = jobPositionDictionary.value,
                jobTypeTree = jobTypeTree.value,
                hotJobPositions = hotJobPositions.value,
                hotJobCategoryConfigs = hotJobCategoryConfigs.value,
                favorites = favorites,
                onBack = { navController.popBackStack() },
                onOpenCityPicker = { showCitySheet.value = true },
                onOpenDetail = { navController.navigate(Routes.detail(it)) },
                onToggleSave = onToggleSave,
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
    if (showCitySheet.value) {
        CityPickerSheet(
            copy = copy,
            nodes = locationTree.value,
            selectedIds = selectedCityIds.value,
            isLoading = isLocationLoading.value,
            onDismiss = { showCitySheet.value = false },
            onSave = {
                selectedCityIds.value = it
                showCitySheet.value = false
            },
        )
    }
    if (showTypeSheet.value) {
        JobTypePickerSheet(
            copy = copy,
            nodes = jobTypeTree.value,
            selectedIds = selectedJobTypeIds.value,
            isLoading = isJobTypeLoading.value,
            onDismiss = { showTypeSheet.value = false },
            onSave = {
                selectedJobTypeIds.value = it
                showTypeSheet.value = false
            },
        )
    }
}

fun emptyDictionaryConfig() = DictionaryConfigResponse(emptyMap(), emptyList(), emptyList(), emptyList(), emptyList())

/**
 * The city picker's tree: the hot cities under a synthetic "__hot__" parent, then the location tree.
 */
private suspend fun loadLocationTree(context: Context, language: AppLanguage, copy: AppCopy): List<PickerNode> {
    val hotCities = JobsApi.getHotCities(context, language).items.map { city ->
        val label = city.text.translations[ApiClient.targetLang(language)]?.takeIf { it.isNotBlank() } ?: city.text.content
        PickerNode(id = city.code, label = label, translations = city.text.translations, placeId = city.placeId)
    }
    val tree = IntentionApi.getLocationTree(context, language)
    return if (hotCities.isEmpty()) tree else listOf(PickerNode("__hot__", copy.hotCitiesLabel, hotCities)) + tree
}

/**
 * Saves or unsaves a job: the list changes at once and goes back if the backend refuses.
 */
internal fun toggleFavorite(
    scope: CoroutineScope,
    favorites: SnapshotStateList<String>,
    context: Context,
    language: AppLanguage,
    copy: AppCopy,
    coreCopy: CoreFallbackCopy,
    rowId: String,
) {
    val wasFavorite = rowId in favorites
    if (wasFavorite) favorites.remove(rowId) else favorites.add(rowId)
    scope.launch {
        try {
            if (wasFavorite) JobsApi.unfavoriteJd(context, language, rowId) else JobsApi.favoriteJd(context, language, rowId)
            context.showAppToast(if (wasFavorite) copy.unsaveSuccessHint else copy.saveSuccessHint)
        } catch (e: Exception) {
            if (wasFavorite) favorites.add(rowId) else favorites.remove(rowId)
            context.showAppToast(e.message ?: if (wasFavorite) coreCopy.unfavoriteFailed else coreCopy.favoriteFailed)
        }
    }
}
