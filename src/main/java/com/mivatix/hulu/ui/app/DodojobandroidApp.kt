package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivatix.hulu.core.auth.AuthApi
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.core.auth.CurrentUserResponse
import com.mivatix.hulu.core.jobs.DictionaryConfigResponse
import com.mivatix.hulu.core.jobs.DictionaryItemResponse
import com.mivatix.hulu.core.jobs.HotJobPositionCategoryConfigItem
import com.mivatix.hulu.core.jobs.HotJobPositionItem
import com.mivatix.hulu.core.jobs.JdInteractionType
import com.mivatix.hulu.core.jobs.JobLocationLabelCache
import com.mivatix.hulu.core.jobs.JobsApi
import com.mivatix.hulu.core.intention.IntentionApi
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.ui.components.CityPickerSheet
import com.mivatix.hulu.ui.components.JobTypePickerSheet
import com.mivatix.hulu.ui.components.resolvePickerNodeLabels
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.navigation.RootTab
import com.mivatix.hulu.ui.navigation.Routes
import com.mivatix.hulu.ui.screens.JobDetailScreen
import com.mivatix.hulu.ui.screens.JobLocationScreen
import com.mivatix.hulu.ui.screens.LoginScreen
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
    val scope = rememberCoroutineScope()
    val analytics = remember { FirebaseAnalytics.getInstance(context) }
    val authSessionStore = remember { AuthSessionStore(context) }
    val authSession = remember { mutableStateOf(authSessionStore.load()) }
    val languageState = remember { mutableStateOf(AppLanguage.fromCode(Locale.getDefault().language)) }
    val language = languageState.value
    val copy = AppLocalizations.of(language)
    val coreCopy = CoreFallbacks.of(language)
    val showLanguageSheet = remember { mutableStateOf(false) }
    val navController = rememberNavController()
    val resolvedEntryRoute = remember {
        mutableStateOf(if (authSession.value.isAuthenticated) Routes.tabs else Routes.login)
    }

    // What the tabs show: loaded for the signed-in user in the current language.
    val currentUser = remember { mutableStateOf<CurrentUserResponse?>(null) }
    val favorites = remember { mutableStateListOf<String>() }
    val selectedTabRoute = remember { mutableStateOf(RootTab.JOBS.route) }
    val pendingAiPrompt = remember { mutableStateOf<String?>(null) }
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

    LaunchedEffect(authSession.value, language) {
        if (!authSession.value.isAuthenticated) return@LaunchedEffect
        launch { currentUser.value = runCatching { AuthApi.getCurrentUser(context, language) }.getOrNull() }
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
                onLogin = {},
                onTestLogin = {},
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
        composable(Routes.detail) { entry ->
            JobDetailScreen(
                jobId = entry.arguments?.getString("jobId").orEmpty(),
                copy = copy,
                language = language,
                analytics = analytics,
                favorites = favorites,
                jobPositionDictionary = jobPositionDictionary.value,
                complaintTypes = dictionaryConfig.value.jdComplaintType,
                onBack = { navController.popBackStack() },
                onToggleSave = onToggleSave,
                onOpenLocation = { navController.navigate(Routes.location(it)) },
            )
        }
        composable(Routes.location) { entry ->
            JobLocationScreen(
                jobId = entry.arguments?.getString("jobId").orEmpty(),
                copy = copy,
                language = language,
                coreCopy = coreCopy,
                onBack = { navController.popBackStack() },
            )
        }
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
