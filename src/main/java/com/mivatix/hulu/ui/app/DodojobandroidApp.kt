/*
 * Builds the app's root. It remembers all app-wide state, runs effects that keep that state in
 * step with the session, the language and the activity's incoming events, and declares the
 * navigation graph whose screens read the state and change it through callbacks. A sign-in starts
 * loading the user, favorites, dictionaries and picker trees; a refused session or a logout hands
 * the states to clearing helpers. Navigation wanted before it can happen is parked in pending
 * states that later effects act on. Sheets, crop screens, the profile editor and the logout dialog
 * draw over the graph.
 */
package com.mivatix.hulu.ui.app

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import android.net.Uri
import androidx.navigation.compose.NavHost
import androidx.navigation.navArgument
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivatix.hulu.MainActivity
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.analytics.InstallReferrerReporter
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
import com.mivatix.hulu.core.employer.EmployerCompanyDraft
import com.mivatix.hulu.core.intention.IntentionApi
import com.mivatix.hulu.core.network.ApiClient
import com.mivatix.hulu.core.telegram.TelegramLinkSupport
import com.mivatix.hulu.standin.GoogleSignInStep
import com.mivatix.hulu.ui.components.CityPickerSheet
import com.mivatix.hulu.ui.components.HOT_CITY_PARENT_ID
import com.mivatix.hulu.ui.components.JobTypePickerSheet
import com.mivatix.hulu.ui.components.LanguageSheet
import com.mivatix.hulu.ui.components.resolvePickerNodeLabels
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.employer.CompanyInfoScreen
import com.mivatix.hulu.ui.employer.EmployerPostedJob
import com.mivatix.hulu.ui.employer.MyPostedJobsScreen
import com.mivatix.hulu.ui.employer.PostJobAddressScreen
import com.mivatix.hulu.ui.employer.PostJobAiScreen
import com.mivatix.hulu.ui.employer.PostJobFormScreen
import com.mivatix.hulu.ui.employer.PostJobSuccessScreen
import com.mivatix.hulu.ui.navigation.ProfileRecordTab
import com.mivatix.hulu.ui.navigation.RootTab
import com.mivatix.hulu.ui.navigation.Routes
import com.mivatix.hulu.ui.screens.AvatarCropScreen
import com.mivatix.hulu.ui.screens.CategoryJobsScreen
import com.mivatix.hulu.ui.screens.IntentionScreen
import com.mivatix.hulu.ui.screens.FeedbackScreen
import com.mivatix.hulu.ui.screens.JobDetailScreen
import com.mivatix.hulu.ui.screens.JobLocationScreen
import com.mivatix.hulu.ui.screens.LoginScreen
import com.mivatix.hulu.ui.screens.ProfileRecordsScreen
import com.mivatix.hulu.ui.screens.SearchScreen
import com.mivatix.hulu.ui.screens.SettingsScreen
import com.mivatix.hulu.ui.screens.TabsScreen
import com.mivatix.hulu.ui.screens.WebViewScreen
import com.mivatix.hulu.ui.theme.ThemeMode
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The app's root: holds the root state and the navigation graph over [Routes]. [themeMode] is held
 * by MainActivity, which applies it; settings change it here.
 */
@Composable
fun DodojobandroidApp(themeMode: MutableState<ThemeMode>) {
    val context = LocalContext.current
    // Null when the context is not MainActivity. Facebook sign-in, the Telegram callback and the
    // link and notification collectors all check for that and do nothing in that case.
    val mainActivity = context as? MainActivity
    // One scope for the root's whole life. Coroutines launched from callbacks here keep running
    // after their screen leaves and are cancelled only when the root leaves composition.
    val scope = rememberCoroutineScope()
    val analytics = remember { FirebaseAnalytics.getInstance(context) }
    val authSessionStore = remember { AuthSessionStore(context) }
    // Read once from the store. The state is then handed to the sign-in, invalidation and logout
    // helpers, and every effect keyed on authSession.value restarts when it is replaced.
    val authSession = remember { mutableStateOf(authSessionStore.load()) }
    val appPrefs = remember { context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE) }
    val languageState = remember {
        // A saved code wins. Otherwise the device locale's language code, for example fr, goes
        // through AppLanguage.fromCode.
        mutableStateOf(AppLanguage.fromCode(appPrefs.getString("language", null) ?: Locale.getDefault().language))
    }
    val language = languageState.value
    // Recomputed on every recomposition, so screens get texts in a newly picked language without a
    // restart.
    val copy = AppLocalizations.of(language)
    val coreCopy = CoreFallbacks.of(language)
    // Callbacks created once, such as the registered Facebook callback and the invalidation
    // collector below, read these through .value. They therefore use the language in force when
    // they fire, not the one in force when they were created.
    val latestLanguage = rememberUpdatedState(language)
    val latestCoreCopy = rememberUpdatedState(coreCopy)
    val showLanguageSheet = remember { mutableStateOf(false) }
    // Here only the logout clearing uses these preferences.
    val dictionaryPrefs = remember { context.getSharedPreferences("mivatix_dictionary_prefs", Context.MODE_PRIVATE) }
    val navController = rememberNavController()
    // Chosen once from the stored session and used as the NavHost start destination. Later steps
    // set it to intention or tabs after a sign-in, and the pending-navigation effects take it as a
    // key before moving.
    val resolvedEntryRoute = remember {
        mutableStateOf(if (authSession.value.isAuthenticated) Routes.tabs else Routes.login)
    }

    // What the tabs show: loaded for the signed-in user in the current language.
    val currentUser = remember { mutableStateOf<CurrentUserResponse?>(null) }
    // Job ids the user has saved. The list and detail screens read it, and toggleFavorite below
    // changes such a list before the backend answers.
    val favorites = remember { mutableStateListOf<String>() }
    // Shared with the search screen, which switches it to the AI tab on submit.
    val selectedTabRoute = remember { mutableStateOf(RootTab.JOBS.route) }
    // Set by a search submit and cleared once the tabs screen reports it consumed.
    val pendingAiPrompt = remember { mutableStateOf<String?>(null) }
    // Loaded from storage once per root; search submits pass it to addSearchHistory together with
    // the context.
    val searchHistory = remember { mutableStateListOf<String>().apply { addAll(loadSearchHistory(context)) } }
    // This state and the trees below stay empty until the signed-in fetches succeed, and a failed
    // fetch leaves the last value in place.
    val dictionaryConfig = remember { mutableStateOf(emptyDictionaryConfig()) }
    val jobPositionDictionary = remember { mutableStateOf<List<DictionaryItemResponse>>(emptyList()) }
    val hotJobPositions = remember { mutableStateOf<List<HotJobPositionItem>>(emptyList()) }
    val hotJobCategoryConfigs = remember { mutableStateOf<List<HotJobPositionCategoryConfigItem>>(emptyList()) }
    val locationTree = remember { mutableStateOf<List<PickerNode>>(emptyList()) }
    val jobTypeTree = remember { mutableStateOf<List<PickerNode>>(emptyList()) }
    // True only while its tree fetch runs. The fetch is wrapped in runCatching, so the flag goes
    // back to false on failure as well.
    val isLocationLoading = remember { mutableStateOf(false) }
    val isJobTypeLoading = remember { mutableStateOf(false) }
    // The selected city and job type ids. They are the Jobs filter, the intention screen's picks
    // and the input to the intention save; their labels come from resolving them against the
    // trees.
    val selectedCityIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedJobTypeIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showCitySheet = remember { mutableStateOf(false) }
    val showTypeSheet = remember { mutableStateOf(false) }
    val intentionPrefs = remember { context.getSharedPreferences("mivatix_intention_prefs", Context.MODE_PRIVATE) }
    // True while the intention screen's continue runs; it is reset once the save helper returns.
    val isIntentionSaving = remember { mutableStateOf(false) }
    // The answer reports the device either way (reportDeviceId sends the push token).
    val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        scope.launch { notificationPermissionResult(authSession, context, language) }
    }
    // The count shown on the posted-jobs entry. The employer refresh, take-offline and delete
    // handlers are all handed this state.
    val employerPostedJobsBadge = remember { mutableStateOf(0) }

    // Profile: the editor and its avatar crop, the app config (Telegram group, web links), log out.
    val showProfileEditorSheet = remember { mutableStateOf(false) }
    val isProfileSaving = remember { mutableStateOf(false) }
    val isAvatarUploading = remember { mutableStateOf(false) }
    val profileEditorAvatarModel = remember { mutableStateOf<Any?>(null) }
    // The avatar URL in the editor and the picked image waiting to be cropped. Both are handed to
    // resetProfileEditorState whenever the editor opens, and to clearAppState on logout.
    val profileEditorAvatarUrl = remember { mutableStateOf<String?>(null) }
    val avatarCropSourceUri = remember { mutableStateOf<Uri?>(null) }
    val reopenProfileEditorAfterCrop = remember { mutableStateOf(false) }
    // Starts from the copy cached in app preferences, so the settings links and the group link can
    // show before the first fetch returns.
    val remoteConfig = remember { mutableStateOf(cachedRemoteConfig(appPrefs)) }
    // Passed with the loading flag to loadRemoteConfig, and to clearAppState on logout.
    val hasRequestedRemoteConfig = remember { mutableStateOf(false) }
    val isRemoteConfigLoading = remember { mutableStateOf(false) }
    // Shows the logout dialog; it is also a key of the redirect effect below.
    val showLogoutConfirm = remember { mutableStateOf(false) }
    // Seeded from the stored session and passed to the logout redirect together with the dialog
    // flag.
    val hadAuthenticatedSession = remember { mutableStateOf(authSession.value.isAuthenticated) }
    // Root state that other parts of the app fill; logging out clears it too.
    val lastLoginType = remember { mutableStateOf<String?>(null) }
    // Parked navigation targets. The notification collector fills this one, the deep-link
    // collector fills the two below, and the effects further down act on them.
    val pendingNotificationJobId = remember { mutableStateOf<String?>(null) }
    // Lets the tabs screen ask for notification permission at most once per root composition;
    // logout hands it to clearAppState.
    val hasRequestedNotificationPermission = remember { mutableStateOf(false) }
    val pendingDeepLinkJobId = remember { mutableStateOf<String?>(null) }
    val pendingNavigateToJobs = remember { mutableStateOf(false) }
    // Company logo states: the image waiting for the crop screen, the cropped local result, and
    // the URL the company already has.
    val companyLogoCropSourceUri = remember { mutableStateOf<Uri?>(null) }
    val companyLogoCroppedUri = remember { mutableStateOf<Uri?>(null) }
    val companyLogoRemoteUrl = remember { mutableStateOf<String?>(null) }
    val isCompanyLogoUploading = remember { mutableStateOf(false) }

    // Signing in.
    val isGoogleSigningIn = remember { mutableStateOf(false) }
    val isFacebookSigningIn = remember { mutableStateOf(false) }
    val isTelegramSigningIn = remember { mutableStateOf(false) }
    val isTestSigningIn = remember { mutableStateOf(false) }
    // Outlives restarts of the Telegram collector effect, which builds a new collector for each
    // language.
    val lastHandledTelegramCallback = remember { mutableStateOf<String?>(null) }
    // LoginManager is the SDK's shared instance. The CallbackManager is created once per root and
    // carries activity results to the callback registered on it.
    val loginManager = remember { LoginManager.getInstance() }
    val facebookCallbackManager = remember { CallbackManager.Factory.create() }

    val es = employerStrings(language)
    // The employer's company (company-info; its logo's states are above).
    val employerCompanies = remember { mutableStateListOf<EmployerCompanyDraft>() }
    // Record whether the company list was fetched and whether a check is running. They are shared
    // by the employer entry, the refresh and the company save.
    val hasEmployerCompaniesLoaded = remember { mutableStateOf(false) }
    val isCheckingEmployerCompanies = remember { mutableStateOf(false) }
    // Company fields are plain strings, with empty meaning unset. The company check, the employer
    // refresh and the AI extract all receive these states.
    val companyInfoId = remember { mutableStateOf("") }
    val companyInfoName = remember { mutableStateOf("") }
    val companyInfoContactName = remember { mutableStateOf("") }
    val companyInfoPhone = remember { mutableStateOf("") }
    val companyInfoTelegram = remember { mutableStateOf("") }
    val companyInfoIntro = remember { mutableStateOf("") }
    val companyInfoScale = remember { mutableStateOf("") }
    val companyInfoLocationCode = remember { mutableStateOf("") }
    val companyInfoAddressLine = remember { mutableStateOf("") }
    val companyInfoPlaceId = remember { mutableStateOf("") }
    // Coordinates are kept as strings. They are emptied, along with the place id, whenever the
    // address is typed by hand.
    val companyInfoLat = remember { mutableStateOf("") }
    val companyInfoLng = remember { mutableStateOf("") }
    val isCompanyInfoSaving = remember { mutableStateOf(false) }
    val pendingPostJobAfterCompanyCreate = remember { mutableStateOf(false) }
    val showCompanyCitySheet = remember { mutableStateOf(false) }
    // The post-job form (post-job-ai, post-job-form) and my posted jobs (employer-jobs).
    val isEmployerEditingJobForm = remember { mutableStateOf(false) }
    val employerEditingJobId = remember { mutableStateOf("") }
    // Records where the form was filled from; the manual path sets it to manual.
    val employerJobFormSource = remember { mutableStateOf("") }
    // Job type ids as one comma-joined string. The form's change callback writes the set 3, 7 as
    // "3,7"; readers split on commas and drop blanks, so an empty string gives an empty set.
    val employerFormJobTypeIdsSerialized = remember { mutableStateOf("") }
    val employerFormJobTitle = remember { mutableStateOf("") }
    val employerFormAddress = remember { mutableStateOf("") }
    val employerFormLocationCode = remember { mutableStateOf("") }
    // The address and city code the AI extract produced, kept apart from the form's own and handed
    // to the publisher with the preserve flag.
    val employerFormOriginalAiAddress = remember { mutableStateOf("") }
    val employerFormOriginalAiLocationCode = remember { mutableStateOf("") }
    // Set false when an address is confirmed on the address screen, which also overwrites the
    // form's address, city code, place id and coordinates.
    val employerFormPreserveAiAddressPayload = remember { mutableStateOf(false) }
    val employerFormWorkPlaceId = remember { mutableStateOf("") }
    val employerFormWorkLat = remember { mutableStateOf("") }
    val employerFormWorkLng = remember { mutableStateOf("") }
    // Salary bounds as typed text, handed unchanged to the publisher.
    val employerFormSalaryMin = remember { mutableStateOf("") }
    val employerFormSalaryMax = remember { mutableStateOf("") }
    val employerFormSalaryUnitId = remember { mutableStateOf("") }
    val employerFormSettlementId = remember { mutableStateOf("") }
    val employerFormRequirements = remember { mutableStateOf("") }
    val employerFormResponsibilities = remember { mutableStateOf("") }
    val employerFormBenefits = remember { mutableStateOf("") }
    val employerAiContent = remember { mutableStateOf("") }
    // The AI screen's open source: job_list when opened from the posted list, post_success when
    // opened from the success screen.
    val employerAiQuickOpenSource = remember { mutableStateOf("") }
    // Busy flags for AI recognition and job submission.
    val isEmployerAiRecognizing = remember { mutableStateOf(false) }
    val isEmployerJobSubmitting = remember { mutableStateOf(false) }
    // The title shown on the success screen, handed to the publisher.
    val employerSuccessJobTitle = remember { mutableStateOf("") }
    val employerPostedJobs = remember { mutableStateListOf<EmployerPostedJob>() }
    // Status filter of the posted list; empty means All.
    val employerPostedJobsStatus = remember { mutableStateOf("") }
    val isEmployerPostedJobsLoading = remember { mutableStateOf(false) }
    val isEmployerPostedJobsLoadingMore = remember { mutableStateOf(false) }
    val employerPostedJobsHasMore = remember { mutableStateOf(false) }
    // Page counter for the posted list, starting at 1. The refresh and load-more helpers get it
    // together with the has-more flag.
    val employerPostedJobsCurrentPage = remember { mutableStateOf(1) }
    // A new lambda on each recomposition. Every state it passes is remembered, so calls from old
    // and new copies change the same form.
    val resetPostJobForm = {
        resetEmployerPostJobForm(
            isEmployerEditingJobForm = isEmployerEditingJobForm,
            employerEditingJobId = employerEditingJobId,
            employerJobFormSource = employerJobFormSource,
            employerFormJobTypeIdsSerialized = employerFormJobTypeIdsSerialized,
            employerFormJobTitle = employerFormJobTitle,
            employerFormAddress = employerFormAddress,
            employerFormLocationCode = employerFormLocationCode,
            employerFormOriginalAiAddress = employerFormOriginalAiAddress,
            employerFormOriginalAiLocationCode = employerFormOriginalAiLocationCode,
            employerFormPreserveAiAddressPayload = employerFormPreserveAiAddressPayload,
            employerFormWorkPlaceId = employerFormWorkPlaceId,
            employerFormWorkLat = employerFormWorkLat,
            employerFormWorkLng = employerFormWorkLng,
            employerFormSalaryMin = employerFormSalaryMin,
            employerFormSalaryMax = employerFormSalaryMax,
            employerFormSalaryUnitId = employerFormSalaryUnitId,
            employerFormSettlementId = employerFormSettlementId,
            employerFormRequirements = employerFormRequirements,
            employerFormResponsibilities = employerFormResponsibilities,
            employerFormBenefits = employerFormBenefits,
        )
    }
    // Launched in the root scope, so the check keeps running if the asking screen leaves. It gets
    // the language and coreCopy as of this composition.
    val openEmployerEntry: () -> Unit = {
        scope.launch {
            checkEmployerCompanyAndOpenPostJob(
                employerCompanies = employerCompanies,
                navController = navController,
                hasEmployerCompaniesLoaded = hasEmployerCompaniesLoaded,
                isCheckingEmployerCompanies = isCheckingEmployerCompanies,
                context = context,
                language = language,
                companyInfoId = companyInfoId,
                companyInfoName = companyInfoName,
                companyInfoContactName = companyInfoContactName,
                companyInfoPhone = companyInfoPhone,
                companyInfoTelegram = companyInfoTelegram,
                companyInfoIntro = companyInfoIntro,
                companyInfoScale = companyInfoScale,
                companyInfoLocationCode = companyInfoLocationCode,
                companyLogoRemoteUrl = companyLogoRemoteUrl,
                companyInfoAddressLine = companyInfoAddressLine,
                companyInfoPlaceId = companyInfoPlaceId,
                companyInfoLat = companyInfoLat,
                companyInfoLng = companyInfoLng,
                pendingPostJobAfterCompanyCreate = pendingPostJobAfterCompanyCreate,
                isEmployerEditingJobForm = isEmployerEditingJobForm,
                employerEditingJobId = employerEditingJobId,
                employerJobFormSource = employerJobFormSource,
                employerFormJobTypeIdsSerialized = employerFormJobTypeIdsSerialized,
                employerFormJobTitle = employerFormJobTitle,
                employerFormAddress = employerFormAddress,
                employerFormLocationCode = employerFormLocationCode,
                employerFormOriginalAiAddress = employerFormOriginalAiAddress,
                employerFormOriginalAiLocationCode = employerFormOriginalAiLocationCode,
                employerFormPreserveAiAddressPayload = employerFormPreserveAiAddressPayload,
                employerFormWorkPlaceId = employerFormWorkPlaceId,
                employerFormWorkLat = employerFormWorkLat,
                employerFormWorkLng = employerFormWorkLng,
                employerFormSalaryMin = employerFormSalaryMin,
                employerFormSalaryMax = employerFormSalaryMax,
                employerFormSalaryUnitId = employerFormSalaryUnitId,
                employerFormSettlementId = employerFormSettlementId,
                employerFormRequirements = employerFormRequirements,
                employerFormResponsibilities = employerFormResponsibilities,
                employerFormBenefits = employerFormBenefits,
                employerAiContent = employerAiContent,
                employerAiQuickOpenSource = employerAiQuickOpenSource,
                coreCopy = coreCopy,
            )
        }
    }
    // Rebuilt each recomposition with the current language and texts, and shared by the save
    // toggle of every list and detail screen.
    val onToggleSave = ToggleFavoriteHandler(scope, favorites, context, language, copy, coreCopy)
    // A filter changed later (not on the intention screen, which saves on continue) updates the
    // saved intention.
    val updateIntention: (Set<String>, Set<String>) -> Unit = { cityIds, jobTypeIds ->
        selectedCityIds.value = cityIds
        selectedJobTypeIds.value = jobTypeIds
        if (navController.currentDestination?.route != Routes.intention) {
            // Launched only away from the intention screen. It is passed the new ids explicitly as
            // well as the states just set, in Update mode.
            scope.launch {
                saveRemoteIntention(
                    authSession, context, language, currentUser, selectedCityIds, selectedJobTypeIds, intentionPrefs, coreCopy,
                    cityIds, jobTypeIds, IntentionSaveMode.Update, false,
                )
            }
        }
    }

    // Both keys are remembered objects, so the callback is registered once per root composition,
    // with the latest-language holders instead of fixed texts.
    DisposableEffect(loginManager, facebookCallbackManager) {
        loginManager.registerCallback(
            facebookCallbackManager,
            FacebookLoginCallback(scope, latestLanguage, authSessionStore, analytics, authSession, isFacebookSigningIn, context, latestCoreCopy),
        )
        // Returned as the effect's result; dispose runs it when the root leaves or a key changes.
        FacebookCallbackCleanup(loginManager, facebookCallbackManager)
    }
    DisposableEffect(mainActivity, facebookCallbackManager) {
        // The Boolean from the callback manager goes back to MainActivity.onActivityResult and
        // decides whether the activity's default handling still runs.
        mainActivity?.facebookActivityResultHandler = { requestCode, resultCode, data ->
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
        }
        // The returned cleanup runs on dispose, when the root leaves or the activity changes.
        FacebookResultHandlerCleanup(mainActivity)
    }
    // Keyed on language so the collector is rebuilt with the new texts. A fresh collector gets the
    // state flow's current value at once, so a callback not yet consumed is delivered again; the
    // remembered lastHandledTelegramCallback is passed along with it.
    LaunchedEffect(mainActivity, language) {
        if (mainActivity == null) return@LaunchedEffect
        // collect suspends for the effect's whole life. Because a state flow conflates, a slow
        // collector sees only the latest callback.
        mainActivity.telegramCallbackUri.collect(
            TelegramCallbackCollector(
                mainActivity, context, coreCopy, lastHandledTelegramCallback, isTelegramSigningIn,
                language, authSessionStore, analytics, authSession,
            )
        )
    }
    LaunchedEffect(mainActivity) {
        if (mainActivity == null) return@LaunchedEffect
        // Two child coroutines, because collect on these channel flows never ends on its own. Each
        // collector is built over pending states that the effects below take as keys.
        launch { mainActivity.deepLinks.collect(DeepLinkCollector(pendingNavigateToJobs, pendingDeepLinkJobId)) }
        launch { mainActivity.notificationJobIds.collect(PendingNotificationJobIdCollector(pendingNotificationJobId)) }
    }
    // Restarts on any change of session, language or login type, so analytics gets the user id,
    // sign-in state and login provider as they now are.
    LaunchedEffect(authSession.value, language, lastLoginType.value) {
        AnalyticsTracker.configure(
            analytics, context, language.code, AppConfig.current.environment.rawValue,
            authSession.value.userId, authSession.value.isAuthenticated, lastLoginType.value,
        )
        // After configure, so a referrer that arrives is logged (and only then marked reported).
        InstallReferrerReporter.reportIfNeeded(context)
    }
    // A session the backend refused: back to signed out, with a word to the user (once, however
    // many requests it refused).
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) keeps one collector for the root's whole life. It reads the session
        // and the texts through .value and latestCoreCopy, never through values captured when it
        // started.
        AuthInvalidationBus.events.collect {
            // Already signed out: there is nothing to clear and no toast.
            if (!authSession.value.isAuthenticated) return@collect
            clearSessionState(
                authSessionStore, authSession, currentUser, selectedCityIds, selectedJobTypeIds,
                pendingAiPrompt, resolvedEntryRoute,
            )
            context.showAppToast(latestCoreCopy.value.sessionExpired)
        }
    }
    // Signed in: the device and the user brought up to date. Signed in just now (the entry route
    // not yet the tabs): the tabs on Jobs, or first the intention screen for a user with no job
    // intention at all. The user's intention becomes the Jobs filter.
    LaunchedEffect(authSession.value.isAuthenticated) {
        if (!authSession.value.isAuthenticated) return@LaunchedEffect
        // Its Boolean picks the route below: true leads to the tabs, false to the intention
        // screen.
        val restoreIntention: suspend () -> Boolean = {
            restoreIntentionSelection(
                authSession, context, language, currentUser, selectedCityIds, selectedJobTypeIds, intentionPrefs, coreCopy,
            )
        }
        // A fresh sign-in must wait for the restore, because its result picks the route. A session
        // that started on the tabs restores in a child coroutine, so the device report below need
        // not wait for it.
        if (resolvedEntryRoute.value != Routes.tabs) {
            if (restoreIntention()) {
                resolvedEntryRoute.value = Routes.tabs
                // The route becomes tabs, and the pending flag asks the navigate-to-jobs effect
                // below to move there.
                pendingNavigateToJobs.value = true
            } else {
                // With no intention, the intention screen becomes the entry route and no pending
                // flag is set, so the tabs wait for its continue or skip.
                resolvedEntryRoute.value = Routes.intention
            }
        } else {
            launch { restoreIntention() }
        }
        // Runs after the restore for a fresh sign-in, and alongside it for a restored session.
        reportDeviceAndRefreshCurrentUser(authSession, context, language, currentUser, authSessionStore, coreCopy)
    }
    // Each of these three effects is keyed on its pending value, the session and the entry route,
    // so its helper runs again whenever any of them changes. For example, a link parked before
    // sign-in gets another try once the session and the route change.
    LaunchedEffect(pendingNavigateToJobs.value, authSession.value, resolvedEntryRoute.value) {
        navigateToJobsAfterLogin(navController, pendingNavigateToJobs, authSession, resolvedEntryRoute, selectedTabRoute)
    }
    LaunchedEffect(pendingDeepLinkJobId.value, authSession.value, resolvedEntryRoute.value) {
        navigateToPendingDeepLinkJob(navController, pendingDeepLinkJobId, authSession, resolvedEntryRoute)
    }
    LaunchedEffect(pendingNotificationJobId.value, authSession.value, resolvedEntryRoute.value) {
        openPendingNotificationJob(navController, pendingNotificationJobId, authSession, resolvedEntryRoute)
    }

    // Runs again on each new session or language, so every list is fetched in the new language.
    // The six fetches run in separate child coroutines, so a slow or failing one does not hold
    // back the others. runCatching swallows each failure and leaves that state as it was.
    LaunchedEffect(authSession.value, language) {
        if (!authSession.value.isAuthenticated) return@LaunchedEffect
        launch {
            // Asks for at most 100 favorited jobs. The ids replace the list only on success, with
            // duplicates removed, so a, b, a gives a, b.
            runCatching { JobsApi.listInteractionJds(context, language, JdInteractionType.FAVORITED, limit = 100) }
                .onSuccess { data -> favorites.clear(); favorites.addAll(data.list.map { it.job.id }.distinct()) }
        }
        launch {
            runCatching { JobsApi.getDictionaryConfig(context, language) }.onSuccess {
                dictionaryConfig.value = it
                // The dictionary's jobPosition list is also kept on its own, because several
                // screens take only that list.
                jobPositionDictionary.value = it.jobPosition
            }
        }
        launch { runCatching { JobsApi.getHotJobPositionCategories(context, language) }.onSuccess { hotJobPositions.value = it.items } }
        launch { runCatching { JobsApi.getHotJobPositionCategoryConfigs(context, language) }.onSuccess { hotJobCategoryConfigs.value = it.items } }
        launch {
            // Set before the fetch, so the city pickers show loading while it runs.
            isLocationLoading.value = true
            runCatching { loadLocationTree(context, language, copy) }.onSuccess {
                // The shared JobLocationLabelCache gets the same tree that the pickers show.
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

    // Fetched again in another language, and after logging out (which drops it).
    LaunchedEffect(language, authSession.value.isAuthenticated) {
        // The request and loading flags are handed over together with the preferences cache and
        // the shown config.
        loadRemoteConfig(context, language, appPrefs, remoteConfig, hasRequestedRemoteConfig, isRemoteConfigLoading)
    }
    LaunchedEffect(authSession.value.isAuthenticated, showLogoutConfirm.value) {
        // Also keyed on the dialog flag, so the helper runs again when the logout dialog closes
        // and not only when the session changes.
        redirectToLoginAfterLogout(navController, showLogoutConfirm, authSession, hadAuthenticatedSession)
    }

    // Keyed on the whole session, so a new token or user id reloads the employer state even when
    // the signed-in status stays the same.
    LaunchedEffect(authSession.value) {
        refreshEmployerState(
            employerPostedJobs = employerPostedJobs,
            employerCompanies = employerCompanies,
            authSession = authSession,
            hasEmployerCompaniesLoaded = hasEmployerCompaniesLoaded,
            context = context,
            language = language,
            employerPostedJobsBadge = employerPostedJobsBadge,
            isCheckingEmployerCompanies = isCheckingEmployerCompanies,
            companyInfoId = companyInfoId,
            companyInfoName = companyInfoName,
            companyInfoContactName = companyInfoContactName,
            companyInfoPhone = companyInfoPhone,
            companyInfoTelegram = companyInfoTelegram,
            companyInfoIntro = companyInfoIntro,
            companyInfoScale = companyInfoScale,
            companyInfoLocationCode = companyInfoLocationCode,
            companyLogoRemoteUrl = companyLogoRemoteUrl,
            companyInfoAddressLine = companyInfoAddressLine,
            companyInfoPlaceId = companyInfoPlaceId,
            companyInfoLat = companyInfoLat,
            companyInfoLng = companyInfoLng,
        )
    }

    // The start destination comes from the entry-route state. Every route is a string from Routes,
    // and routes that carry arguments are built by Routes helpers.
    NavHost(navController = navController, startDestination = resolvedEntryRoute.value) {
        composable(Routes.login) {
            // The privacy tap opens the remote link whose title equals the localized
            // privacy-policy text, ignoring case; with no such link it does nothing. Every login
            // tap first records its provider in lastLoginType, so the analytics effect restarts
            // with it even if that sign-in then fails.
            LoginScreen(
                copy = copy,
                language = language,
                analytics = analytics,
                onShowLanguage = { showLanguageSheet.value = true },
                onShowPrivacy = {
                    remoteConfig.value.links.firstOrNull { it.title.equals(copy.privacyPolicy, ignoreCase = true) }
                        ?.let { navController.navigate(Routes.webView(it.title, it.url)) }
                },
                onLogin = { provider ->
                    lastLoginType.value = provider.analyticsKey
                    when (provider) {
                        // Facebook needs the activity to show its login; without one, the tap only
                        // records the provider.
                        LoginProvider.FACEBOOK -> if (mainActivity != null) {
                            isFacebookSigningIn.value = true
                            loginManager.logInWithReadPermissions(mainActivity, listOf("public_profile", "email"))
                        }
                        LoginProvider.TELEGRAM -> {
                            // The busy flag is set before the launch, so the button shows progress
                            // at once. startTelegramAuth is handed the flag.
                            isTelegramSigningIn.value = true
                            scope.launch { startTelegramAuth(language, context, coreCopy, isTelegramSigningIn) }
                        }
                        LoginProvider.GOOGLE -> {
                            // Read at tap time from the loaded settings.
                            val clientId = AppConfig.current.googleClientId
                            // A blank client id stops here with a toast and leaves the busy flag
                            // unset.
                            if (clientId.isBlank()) {
                                context.showAppToast(coreCopy.googleClientIdMissing)
                            } else {
                                isGoogleSigningIn.value = true
                                scope.launch {
                                    // Suspends until the Google step returns a result.
                                    val result = GoogleSignInStep.signIn(clientId)
                                    val idToken = (result as? GoogleSignInStep.Result.SignedIn)?.idToken
                                    // Anything other than SignedIn with a non-blank token clears
                                    // the flag. Cancelled gets its own toast, and every other
                                    // outcome gets the missing-token toast.
                                    if (idToken.isNullOrBlank()) {
                                        isGoogleSigningIn.value = false
                                        context.showAppToast(
                                            if (result is GoogleSignInStep.Result.Cancelled) coreCopy.googleAuthCancelled else coreCopy.googleIdTokenMissing
                                        )
                                    } else {
                                        // Only a usable token reaches googleSignIn, which gets the
                                        // busy flag along with the session store and state.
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
                    lastLoginType.value = LoginProvider.TEST.analyticsKey
                    isTestSigningIn.value = true
                    scope.launch {
                        // The username is trimmed, so spaces around it are not sent.
                        loginTestAccount(username.trim(), language, authSessionStore, analytics, authSession, isTestSigningIn, context, coreCopy)
                    }
                },
            )
        }
        // Applying job types keeps the current cities and goes through updateIntention, which
        // saves remotely here because the tabs are not the intention route. A null Telegram group
        // link makes the group tap do nothing, and a failed open shows openLinkFailed.
        composable(Routes.tabs) {
            // The screen gets values read out of the states, so it recomposes when any of them
            // changes. The filter labels are resolved from the trees on each pass, and opening the
            // profile editor resets its state from the current user before showing it.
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
                telegramGroupLink = remoteConfig.value.telegramGroupLink,
                onTabsShown = {
                    if (!hasRequestedNotificationPermission.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU),
                        // so nothing is asked below it. The flag is set before the launch, so
                        // later onTabsShown calls do not ask again.
                        hasRequestedNotificationPermission.value = true
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                },
                onShowLanguage = { showLanguageSheet.value = true },
                onOpenCityPicker = { showCitySheet.value = true },
                onOpenJobTypePicker = { showTypeSheet.value = true },
                onApplyJobTypeSelection = { updateIntention(selectedCityIds.value, it) },
                onOpenSearch = { navController.navigate(Routes.search) },
                onOpenCategory = { navController.navigate(Routes.categoryJobs(it)) },
                onOpenDetail = { navController.navigate(Routes.detail(it)) },
                onToggleSave = onToggleSave,
                onOpenTelegramGroup = {
                    val link = remoteConfig.value.telegramGroupLink
                    if (link != null && !TelegramLinkSupport.open(context, link).isSuccess) context.showAppToast(coreCopy.openLinkFailed)
                },
                onOpenFeedback = { navController.navigate(Routes.feedback) },
                onOpenSettings = { navController.navigate(Routes.settings) },
                onOpenProfileEditor = {
                    resetProfileEditorState(
                        currentUser, profileEditorAvatarUrl, profileEditorAvatarModel, isAvatarUploading,
                        avatarCropSourceUri, reopenProfileEditorAfterCrop,
                    )
                    showProfileEditorSheet.value = true
                },
                onOpenProfileRecords = { navController.navigate(Routes.profileRecords(it.route)) },
                postedJobsBadgeCount = employerPostedJobsBadge.value,
                onOpenEmployerJobs = openEmployerEntry,
            )
        }
        composable(Routes.search) {
            // A submitted term is added to the history, becomes the pending AI prompt and switches
            // the tab to AI. Popping back to the tabs without inclusive keeps the tabs entry,
            // which then shows the AI tab. A result opened from search pushes its detail above
            // search.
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
        // A missing categoryId argument reaches the screen as an empty string.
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
        // A missing tab argument reaches ProfileRecordTab.fromRoute as null.
        composable(Routes.profileRecords) { entry ->
            ProfileRecordsScreen(
                copy = copy,
                language = language,
                initialTab = ProfileRecordTab.fromRoute(entry.arguments?.getString("tab")),
                jobPositionDictionary = jobPositionDictionary.value,
                favorites = favorites,
                onBack = { navController.popBackStack() },
                onOpenDetail = { navController.navigate(Routes.detail(it)) },
            )
        }
        composable(Routes.feedback) {
            FeedbackScreen(copy = copy, language = language, onBack = { navController.popBackStack() })
        }
        composable(Routes.settings) {
            // A theme choice changes the state at once, so MainActivity's theme recomposes. The
            // preference write goes under theme_mode, the key MainActivity reads at start, and
            // apply makes it asynchronous.
            SettingsScreen(
                copy = copy,
                themeMode = themeMode.value,
                links = remoteConfig.value.links,
                onThemeModeChange = {
                    themeMode.value = it
                    appPrefs.edit().putString("theme_mode", it.name).apply()
                },
                onOpenLink = { navController.navigate(Routes.webView(it.title, it.url)) },
                onLogout = { showLogoutConfirm.value = true },
                onBack = { navController.popBackStack() },
            )
        }
        // Both arguments default to empty, so a missing title or url reaches WebViewScreen as an
        // empty string.
        composable(
            Routes.webView,
            arguments = listOf(navArgument("title") { defaultValue = "" }, navArgument("url") { defaultValue = "" }),
        ) { entry ->
            WebViewScreen(
                title = entry.arguments?.getString("title").orEmpty(),
                url = entry.arguments?.getString("url").orEmpty(),
                onBack = { navController.popBackStack() },
            )
        }
        composable(Routes.employerJobs) {
            // Each entry (and each return from company info) lists all jobs again, as the status
            // chips start at All.
            LaunchedEffect(Unit) {
                // The empty status is the All filter. It is reset before the refresh reads it.
                employerPostedJobsStatus.value = ""
                // The helper gets the shared list, page and has-more states, which the status
                // change and load-more below also use.
                refreshEmployerPostedJobsIfAuthenticated(
                    authSessionState = authSession,
                    employerPostedJobsStatusState = employerPostedJobsStatus,
                    isEmployerPostedJobsLoadingState = isEmployerPostedJobsLoading,
                    context = context,
                    language = language,
                    employerPostedJobs = employerPostedJobs,
                    employerPostedJobsCurrentPageState = employerPostedJobsCurrentPage,
                    employerPostedJobsHasMoreState = employerPostedJobsHasMore,
                    employerEs = es,
                )
            }
            // Posting from the list resets the form and the AI text and tags the AI screen's
            // source as job_list. Editing hands the job to loadJobDetailIntoForm with the same
            // form states, the edit flag and id, and the nav controller.
            MyPostedJobsScreen(
                es = es,
                language = language,
                analytics = analytics,
                jobs = employerPostedJobs,
                isLoading = isEmployerPostedJobsLoading.value,
                isLoadingMore = isEmployerPostedJobsLoadingMore.value,
                onBack = { navController.popBackStack() },
                onStatusChange = { status ->
                    scope.launch {
                        // A null status from the chips becomes empty, the All filter.
                        refreshEmployerPostedJobsWithStatus(
                            status = status.orEmpty(),
                            employerPostedJobsStatusState = employerPostedJobsStatus,
                            isEmployerPostedJobsLoadingState = isEmployerPostedJobsLoading,
                            context = context,
                            language = language,
                            employerPostedJobs = employerPostedJobs,
                            employerPostedJobsCurrentPageState = employerPostedJobsCurrentPage,
                            employerPostedJobsHasMoreState = employerPostedJobsHasMore,
                            employerEs = es,
                        )
                    }
                },
                onLoadMore = {
                    scope.launch {
                        // Load-more gets both loading flags along with the status and page states
                        // that the refresh helpers also write.
                        loadNextEmployerPostedJobsPage(
                            isEmployerPostedJobsLoadingState = isEmployerPostedJobsLoading,
                            isEmployerPostedJobsLoadingMoreState = isEmployerPostedJobsLoadingMore,
                            employerPostedJobsHasMoreState = employerPostedJobsHasMore,
                            context = context,
                            language = language,
                            employerPostedJobsStatusState = employerPostedJobsStatus,
                            employerPostedJobsCurrentPageState = employerPostedJobsCurrentPage,
                            employerPostedJobs = employerPostedJobs,
                            employerEs = es,
                        )
                    }
                },
                onPostNew = {
                    AnalyticsTracker.logEmployerNewJobClick(analytics, "job_list")
                    resetPostJobForm()
                    employerAiContent.value = ""
                    employerAiQuickOpenSource.value = "job_list"
                    navController.navigate(Routes.postJobAi)
                },
                onCompanyInfo = { navController.navigate(Routes.companyInfo) },
                onEditJob = { job ->
                    scope.launch {
                        loadJobDetailIntoForm(
                            context = context,
                            language = language,
                            job = job,
                            navController = navController,
                            isEditingJobForm = isEmployerEditingJobForm,
                            editingJobId = employerEditingJobId,
                            jobFormSource = employerJobFormSource,
                            formJobTitle = employerFormJobTitle,
                            formSalaryMin = employerFormSalaryMin,
                            formSalaryMax = employerFormSalaryMax,
                            formSalaryUnitId = employerFormSalaryUnitId,
                            formSettlementId = employerFormSettlementId,
                            formAddress = employerFormAddress,
                            formLocationCode = employerFormLocationCode,
                            formOriginalAiAddress = employerFormOriginalAiAddress,
                            formOriginalAiLocationCode = employerFormOriginalAiLocationCode,
                            formPreserveAiAddressPayload = employerFormPreserveAiAddressPayload,
                            formWorkPlaceId = employerFormWorkPlaceId,
                            formWorkLat = employerFormWorkLat,
                            formWorkLng = employerFormWorkLng,
                            formRequirements = employerFormRequirements,
                            formResponsibilities = employerFormResponsibilities,
                            formBenefits = employerFormBenefits,
                            formJobTypeIdsSerialized = employerFormJobTypeIdsSerialized,
                            copy = coreCopy,
                        )
                    }
                },
                onTakeOffline = { job ->
                    scope.launch {
                        // Take-offline and delete are both handed the list, its status, the badge
                        // count and the employer texts.
                        unpublishJobAndMarkOffline(
                            context, language, job, analytics, es, employerPostedJobs, employerPostedJobsStatus, employerPostedJobsBadge,
                        )
                    }
                },
                onDeleteJob = { job ->
                    scope.launch {
                        deleteEmployerJob(
                            context, language, job, analytics, employerPostedJobs, employerPostedJobsStatus, employerPostedJobsBadge, es,
                        )
                    }
                },
            )
        }
        composable(Routes.companyInfo) {
            // The city shows the label found for the company's location code in the tree, or else
            // the raw code, so a code the tree lacks shows as itself. The logo shows a newly
            // cropped local URI in preference to the remote URL. Picking a logo only sets the crop
            // source, which opens the crop screen drawn over the graph.
            CompanyInfoScreen(
                es = es,
                name = companyInfoName.value,
                contactName = companyInfoContactName.value,
                phone = companyInfoPhone.value,
                telegram = companyInfoTelegram.value,
                cityLabel = resolvePickerNodeLabels(locationTree.value, setOf(companyInfoLocationCode.value)).firstOrNull()
                    ?: companyInfoLocationCode.value,
                address = companyInfoAddressLine.value,
                scale = companyInfoScale.value,
                intro = companyInfoIntro.value,
                logo = companyLogoCroppedUri.value ?: companyLogoRemoteUrl.value,
                isSaving = isCompanyInfoSaving.value,
                onNameChange = { companyInfoName.value = it },
                onContactNameChange = { companyInfoContactName.value = it },
                onPhoneChange = { companyInfoPhone.value = it },
                onTelegramChange = { companyInfoTelegram.value = it },
                onAddressChange = {
                    // A typed address no longer matches a place picked on the map.
                    companyInfoAddressLine.value = it
                    companyInfoPlaceId.value = ""
                    companyInfoLat.value = ""
                    companyInfoLng.value = ""
                },
                onScaleChange = { companyInfoScale.value = it },
                onIntroChange = { companyInfoIntro.value = it },
                onPickCity = { showCompanyCitySheet.value = true },
                onPickLogo = { companyLogoCropSourceUri.value = it },
                onBack = { navController.popBackStack() },
                onSave = {
                    scope.launch {
                        // Built at each tap from every company, logo and form state, and saved in
                        // the root scope, so a save in progress outlives leaving the screen.
                        CompanyInfoSaveAction(
                            context, navController, language, coreCopy, es, analytics, employerCompanies,
                            hasEmployerCompaniesLoaded, pendingPostJobAfterCompanyCreate, isCompanyInfoSaving,
                            isCompanyLogoUploading, companyInfoId, companyInfoName, companyInfoScale, companyInfoLocationCode,
                            companyInfoAddressLine, companyInfoPlaceId, companyInfoLat, companyInfoLng, companyInfoContactName,
                            companyInfoPhone, companyInfoTelegram, companyInfoIntro, companyLogoRemoteUrl, companyLogoCroppedUri,
                            isEmployerEditingJobForm, employerEditingJobId, employerJobFormSource,
                            employerFormJobTypeIdsSerialized, employerFormJobTitle, employerFormAddress, employerFormLocationCode,
                            employerFormOriginalAiAddress, employerFormOriginalAiLocationCode,
                            employerFormPreserveAiAddressPayload, employerFormWorkPlaceId, employerFormWorkLat, employerFormWorkLng,
                            employerFormSalaryMin, employerFormSalaryMax, employerFormSalaryUnitId, employerFormSettlementId,
                            employerFormRequirements, employerFormResponsibilities, employerFormBenefits, employerAiContent,
                            employerAiQuickOpenSource,
                        ).save()
                    }
                },
            )
        }
        // A missing jobId reaches the screen as empty. Complaint types come from the dictionary
        // config, which stays empty until that fetch succeeds.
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
        composable(Routes.postJobAi) {
            // Filling manually resets the form and marks its source manual. It then hands the
            // company's address, city code, place id and coordinates, together with the form's, to
            // fillEmployerFormAddressFromCompanyIfEmpty before opening the form.
            PostJobAiScreen(
                es = es,
                analytics = analytics,
                openSource = employerAiQuickOpenSource.value,
                content = employerAiContent.value,
                isRecognizing = isEmployerAiRecognizing.value,
                onContentChange = { employerAiContent.value = it },
                onBack = { navController.popBackStack() },
                onRecognize = {
                    scope.launch {
                        // Recognition gets the AI text, every form state and the company's contact
                        // and address states, plus the nav controller.
                        employerAiQuickExtract(
                            analytics = analytics,
                            isEmployerAiRecognizing = isEmployerAiRecognizing,
                            context = context,
                            language = language,
                            employerAiContent = employerAiContent,
                            employerEs = es,
                            navController = navController,
                            isEmployerEditingJobForm = isEmployerEditingJobForm,
                            employerEditingJobId = employerEditingJobId,
                            employerJobFormSource = employerJobFormSource,
                            employerFormJobTitle = employerFormJobTitle,
                            employerFormSalaryMin = employerFormSalaryMin,
                            employerFormSalaryMax = employerFormSalaryMax,
                            employerFormSalaryUnitId = employerFormSalaryUnitId,
                            employerFormSettlementId = employerFormSettlementId,
                            employerFormAddress = employerFormAddress,
                            employerFormLocationCode = employerFormLocationCode,
                            employerFormOriginalAiAddress = employerFormOriginalAiAddress,
                            employerFormOriginalAiLocationCode = employerFormOriginalAiLocationCode,
                            employerFormPreserveAiAddressPayload = employerFormPreserveAiAddressPayload,
                            employerFormWorkPlaceId = employerFormWorkPlaceId,
                            employerFormWorkLat = employerFormWorkLat,
                            employerFormWorkLng = employerFormWorkLng,
                            employerFormRequirements = employerFormRequirements,
                            employerFormResponsibilities = employerFormResponsibilities,
                            employerFormBenefits = employerFormBenefits,
                            employerFormJobTypeIdsSerialized = employerFormJobTypeIdsSerialized,
                            companyInfoName = companyInfoName,
                            companyInfoContactName = companyInfoContactName,
                            companyInfoPhone = companyInfoPhone,
                            companyInfoTelegram = companyInfoTelegram,
                            companyInfoLocationCode = companyInfoLocationCode,
                            companyInfoAddressLine = companyInfoAddressLine,
                            companyInfoPlaceId = companyInfoPlaceId,
                            companyInfoLat = companyInfoLat,
                            companyInfoLng = companyInfoLng,
                            coreCopy = coreCopy,
                        )
                    }
                },
                onFillManually = {
                    AnalyticsTracker.logEmployerAiQuickPath(analytics, "manual")
                    resetPostJobForm()
                    employerJobFormSource.value = "manual"
                    fillEmployerFormAddressFromCompanyIfEmpty(
                        isEmployerEditingJobForm, employerFormAddress, companyInfoLocationCode, companyInfoAddressLine, language,
                        employerFormLocationCode, employerFormPreserveAiAddressPayload, companyInfoPlaceId, employerFormWorkPlaceId,
                        companyInfoLat, employerFormWorkLat, companyInfoLng, employerFormWorkLng,
                    )
                    navController.navigate(Routes.postJobForm)
                },
            )
        }
        composable(Routes.postJobForm) {
            // Job type ids are parsed from the comma-joined string on each recomposition and
            // written back joined, so a set of 3 and 7 becomes "3,7". Picking an address opens the
            // address screen, whose confirm writes straight into these form states.
            PostJobFormScreen(
                es = es,
                labels = postJobFormLabels(language),
                copy = copy,
                analytics = analytics,
                isEditing = isEmployerEditingJobForm.value,
                formSource = employerJobFormSource.value,
                title = employerFormJobTitle.value,
                jobTypeIds = employerFormJobTypeIdsSerialized.value.split(',').filter { it.isNotBlank() }.toSet(),
                jobTypeTree = jobTypeTree.value,
                isJobTypeLoading = isJobTypeLoading.value,
                address = employerFormAddress.value,
                salaryMin = employerFormSalaryMin.value,
                salaryMax = employerFormSalaryMax.value,
                salaryUnitId = employerFormSalaryUnitId.value,
                settlementId = employerFormSettlementId.value,
                requirements = employerFormRequirements.value,
                responsibilities = employerFormResponsibilities.value,
                benefits = employerFormBenefits.value,
                isSubmitting = isEmployerJobSubmitting.value,
                onTitleChange = { employerFormJobTitle.value = it },
                onJobTypesChange = { employerFormJobTypeIdsSerialized.value = it.joinToString(",") },
                onPickAddress = { navController.navigate(Routes.postJobAddress) },
                onSalaryMinChange = { employerFormSalaryMin.value = it },
                onSalaryMaxChange = { employerFormSalaryMax.value = it },
                onSalaryUnitChange = { employerFormSalaryUnitId.value = it },
                onSettlementChange = { employerFormSettlementId.value = it },
                onRequirementsChange = { employerFormRequirements.value = it },
                onResponsibilitiesChange = { employerFormResponsibilities.value = it },
                onBenefitsChange = { employerFormBenefits.value = it },
                onBack = { navController.popBackStack() },
                onSubmit = {
                    // Built at each tap: it reads the job types as they are now.
                    val publisher = EmployerJobPublisher(
                        isEmployerJobSubmitting, employerFormJobTitle, es, employerFormPreserveAiAddressPayload,
                        employerFormOriginalAiAddress, employerFormOriginalAiLocationCode, employerFormLocationCode, selectedCityIds,
                        employerFormAddress, employerFormWorkPlaceId, employerFormWorkLat, employerFormWorkLng, context, language,
                        employerFormJobTypeIdsSerialized.value.split(',').filter { it.isNotBlank() }.toSet(),
                        employerEditingJobId, companyInfoId, companyInfoName, employerFormSalaryMin, employerFormSalaryMax,
                        employerFormSalaryUnitId, employerFormSettlementId, employerFormRequirements, employerFormResponsibilities,
                        employerFormBenefits, companyInfoContactName, companyInfoPhone, companyInfoTelegram, analytics, navController,
                        employerSuccessJobTitle, employerJobFormSource, employerPostedJobs, employerPostedJobsStatus,
                        employerPostedJobsBadge, coreCopy,
                    )
                    scope.launch { publisher.publish() }
                },
            )
        }
        composable(Routes.postJobAddress) {
            // Confirming replaces the address, city code and place id, and writes the coordinates
            // as strings, with a null one becoming an empty string. It clears the
            // preserve-AI-address flag before popping back to the form.
            PostJobAddressScreen(
                es = es,
                copy = copy,
                language = language,
                locationTree = locationTree.value,
                isLocationLoading = isLocationLoading.value,
                initialCityCode = employerFormLocationCode.value,
                onBack = { navController.popBackStack() },
                onConfirm = { pick ->
                    employerFormAddress.value = pick.displayLine
                    employerFormLocationCode.value = pick.cityCode
                    employerFormWorkPlaceId.value = pick.placeId.orEmpty()
                    employerFormWorkLat.value = pick.latitude?.toString().orEmpty()
                    employerFormWorkLng.value = pick.longitude?.toString().orEmpty()
                    employerFormPreserveAiAddressPayload.value = false
                    navController.popBackStack()
                },
            )
        }
        composable(Routes.postJobSuccess) {
            // Posting another pops the form and everything above it; if that leaves the AI screen
            // on top, the screen is reused with cleared content. If the form is not on the stack,
            // nothing pops and a new AI screen is pushed over the success screen.
            PostJobSuccessScreen(
                es = es,
                jobTitle = employerSuccessJobTitle.value,
                onViewMyJobs = {
                    // Emptied, the list reloads from the top with the new job first; kept, it would
                    // stay scrolled to its old first row.
                    employerPostedJobs.clear()
                    // Back to the list where there is one under the flow, else a new one over the tabs.
                    if (!navController.popBackStack(Routes.employerJobs, inclusive = false)) {
                        // popBackStack returned false because no list entry is on the stack.
                        // popUpTo(tabs), not inclusive, first drops everything above the tabs, so
                        // back from the new list returns to the tabs.
                        navController.navigate(Routes.employerJobs) { popUpTo(Routes.tabs) }
                    }
                },
                onPostAnother = {
                    AnalyticsTracker.logEmployerNewJobClick(analytics, "post_success")
                    resetPostJobForm()
                    employerAiContent.value = ""
                    employerAiQuickOpenSource.value = "post_success"
                    navController.popBackStack(Routes.postJobForm, inclusive = true)
                    if (navController.currentDestination?.route != Routes.postJobAi) navController.navigate(Routes.postJobAi)
                },
            )
        }
        composable(Routes.intention) {
            // Skipping saves nothing: it makes tabs the entry route and asks the navigate-to-jobs
            // effect to move there.
            IntentionScreen(
                copy = copy,
                selectedCities = resolvePickerNodeLabels(locationTree.value, selectedCityIds.value),
                selectedJobTypes = resolvePickerNodeLabels(jobTypeTree.value, selectedJobTypeIds.value),
                isSaving = isIntentionSaving.value,
                onOpenCityPicker = { showCitySheet.value = true },
                onOpenJobTypePicker = { showTypeSheet.value = true },
                onContinue = {
                    isIntentionSaving.value = true
                    scope.launch {
                        saveIntentionAndNavigate(
                            navController, selectedCityIds, selectedJobTypeIds, authSession, context, language, currentUser,
                            intentionPrefs, coreCopy,
                        )
                        // Reset after the save helper returns, whether or not it moved on.
                        isIntentionSaving.value = false
                        // Only a save that ended on the tabs makes tabs the entry route, and that
                        // change runs the effects keyed on the route again.
                        if (navController.currentDestination?.route == Routes.tabs) resolvedEntryRoute.value = Routes.tabs
                    }
                },
                onSkip = {
                    resolvedEntryRoute.value = Routes.tabs
                    pendingNavigateToJobs.value = true
                },
            )
        }
    }

    if (showLanguageSheet.value) {
        // A picked language changes the state at once, which recomposes every screen. It is also
        // stored under language for the next start and, when signed in, sent through
        // saveCurrentUserLanguage; runCatching ignores a failure there.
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
        // Saving goes through updateIntention with the current job types; dismissing keeps the old
        // selection.
        CityPickerSheet(
            copy = copy,
            nodes = locationTree.value,
            selectedIds = selectedCityIds.value,
            isLoading = isLocationLoading.value,
            onDismiss = { showCitySheet.value = false },
            onSave = {
                updateIntention(it, selectedJobTypeIds.value)
                showCitySheet.value = false
            },
        )
    }
    if (showCompanyCitySheet.value) {
        // Single selection over the same tree. A blank code shows nothing selected, and saving
        // keeps the first picked id or empty, so saving with nothing picked clears the company's
        // city.
        CityPickerSheet(
            copy = copy,
            nodes = locationTree.value,
            selectedIds = setOfNotNull(companyInfoLocationCode.value.ifBlank { null }),
            isLoading = isLocationLoading.value,
            singleSelection = true,
            onDismiss = { showCompanyCitySheet.value = false },
            onSave = {
                companyInfoLocationCode.value = it.firstOrNull().orEmpty()
                showCompanyCitySheet.value = false
            },
        )
    }
    // The picked company logo, cropped over everything before company info shows and saves it.
    companyLogoCropSourceUri.value?.let { source ->
        AvatarCropScreen(
            sourceUri = source,
            language = language,
            title = copy.cropImageTitle,
            cancelLabel = copy.cancelAction,
            confirmLabel = copy.pickerConfirm,
            loadFailedMessage = copy.cropImageLoadFailed,
            cropFailedMessage = copy.cropImageFailed,
            onCancel = { companyLogoCropSourceUri.value = null },
            onConfirm = {
                companyLogoCroppedUri.value = it
                companyLogoCropSourceUri.value = null
            },
        )
    }
    if (showTypeSheet.value) {
        // Mirrors the city sheet: saving keeps the current cities and passes the new job types
        // through updateIntention.
        JobTypePickerSheet(
            copy = copy,
            nodes = jobTypeTree.value,
            selectedIds = selectedJobTypeIds.value,
            isLoading = isJobTypeLoading.value,
            onDismiss = { showTypeSheet.value = false },
            onSave = {
                updateIntention(selectedCityIds.value, it)
                showTypeSheet.value = false
            },
        )
    }
    // Composed on every pass and handed the editor states, the same states that the tabs' profile
    // tap resets and logout clears.
    ProfileEditorHost(
        copy = copy,
        coreCopy = coreCopy,
        language = language,
        analytics = analytics,
        currentUser = currentUser,
        showProfileEditorSheet = showProfileEditorSheet,
        isProfileSaving = isProfileSaving,
        isAvatarUploading = isAvatarUploading,
        profileEditorAvatarModel = profileEditorAvatarModel,
        profileEditorAvatarUrl = profileEditorAvatarUrl,
        avatarCropSource = avatarCropSourceUri,
        reopenProfileEditorAfterCrop = reopenProfileEditorAfterCrop,
    )
    if (showLogoutConfirm.value) {
        // Confirming closes the dialog first. clearAppState then gets the stores, the preferences
        // and every root state listed, and runs in the root scope, so it finishes after the dialog
        // has gone.
        AlertDialog(
            onDismissRequest = { showLogoutConfirm.value = false },
            text = { Text(copy.logoutConfirmMessage) },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutConfirm.value = false
                    scope.launch {
                        clearAppState(
                            appPrefs = appPrefs,
                            dictionaryPrefs = dictionaryPrefs,
                            authSessionStore = authSessionStore,
                            favorites = favorites,
                            searchHistory = searchHistory,
                            context = context,
                            language = language,
                            authSessionState = authSession,
                            currentUserState = currentUser,
                            lastLoginTypeState = lastLoginType,
                            selectedTabRouteState = selectedTabRoute,
                            pendingAiPromptState = pendingAiPrompt,
                            pendingNotificationJobIdState = pendingNotificationJobId,
                            hasRequestedNotificationPermissionState = hasRequestedNotificationPermission,
                            pendingDeepLinkJobIdState = pendingDeepLinkJobId,
                            pendingNavigateToJobsState = pendingNavigateToJobs,
                            remoteConfigState = remoteConfig,
                            dictionaryConfigState = dictionaryConfig,
                            jobPositionDictionaryState = jobPositionDictionary,
                            hotJobPositionsState = hotJobPositions,
                            hotJobCategoryConfigsState = hotJobCategoryConfigs,
                            locationTreeState = locationTree,
                            jobTypeTreeState = jobTypeTree,
                            selectedCityIdsState = selectedCityIds,
                            selectedJobTypeIdsState = selectedJobTypeIds,
                            hasRequestedRemoteConfigState = hasRequestedRemoteConfig,
                            isRemoteConfigLoadingState = isRemoteConfigLoading,
                            showLanguageSheetState = showLanguageSheet,
                            showProfileEditorSheetState = showProfileEditorSheet,
                            showCitySheetState = showCitySheet,
                            showTypeSheetState = showTypeSheet,
                            isProfileSavingState = isProfileSaving,
                            isAvatarUploadingState = isAvatarUploading,
                            profileEditorAvatarModelState = profileEditorAvatarModel,
                            profileEditorAvatarUrlState = profileEditorAvatarUrl,
                            avatarCropSourceUriState = avatarCropSourceUri,
                            companyLogoCropSourceUriState = companyLogoCropSourceUri,
                            companyLogoCroppedUriState = companyLogoCroppedUri,
                            companyLogoRemoteUrlState = companyLogoRemoteUrl,
                            isCompanyLogoUploadingState = isCompanyLogoUploading,
                            reopenProfileEditorAfterCropState = reopenProfileEditorAfterCrop,
                            resolvedEntryRouteState = resolvedEntryRoute,
                        )
                    }
                }) { Text(copy.pickerConfirm) }
            },
            dismissButton = { TextButton(onClick = { showLogoutConfirm.value = false }) { Text(copy.cancelAction) } },
        )
    }
}

/**
 * The dictionary config used before the first fetch, with every field empty, so complaint types on
 * the detail screen stay empty until it loads.
 */
fun emptyDictionaryConfig() = DictionaryConfigResponse(emptyMap(), emptyList(), emptyList(), emptyList(), emptyList())

/**
 * The city picker's tree: the hot cities under a synthetic "__hot__" parent, then the location tree.
 */
private suspend fun loadLocationTree(context: Context, language: AppLanguage, copy: AppCopy): List<PickerNode> {
    // A hot city's label is its translation for ApiClient.targetLang of the language when that is
    // non-blank; otherwise it is the content.
    val hotCities = JobsApi.getHotCities(context, language).items.map { city ->
        val label = city.text.translations[ApiClient.targetLang(language)]?.takeIf { it.isNotBlank() } ?: city.text.content
        PickerNode(id = city.code, label = label, translations = city.text.translations, placeId = city.placeId)
    }
    // Fetched after the hot cities rather than alongside them. Either call throwing ends the load,
    // and the caller's runCatching catches it.
    val tree = IntentionApi.getLocationTree(context, language)
    // The synthetic parent appears only when there is at least one hot city. For example, 3 hot
    // cities and 20 root nodes give 21 top nodes, while 0 hot cities give the tree unchanged.
    return if (hotCities.isEmpty()) tree else listOf(PickerNode(HOT_CITY_PARENT_ID, copy.hotCitiesLabel, hotCities)) + tree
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
    // Membership is read at tap time, and the list changes before the request, so the screen shows
    // the new state at once.
    val wasFavorite = rowId in favorites
    if (wasFavorite) favorites.remove(rowId) else favorites.add(rowId)
    scope.launch {
        try {
            // The success toast follows the completed call; any exception goes to the revert
            // instead.
            if (wasFavorite) JobsApi.unfavoriteJd(context, language, rowId) else JobsApi.favoriteJd(context, language, rowId)
            context.showAppToast(if (wasFavorite) copy.unsaveSuccessHint else copy.saveSuccessHint)
        } catch (e: Exception) {
            // Undoes the change made before the request.
            if (wasFavorite) favorites.add(rowId) else favorites.remove(rowId)
            // The exception's message wins; without one, the fallback text names the direction
            // that failed.
            context.showAppToast(e.message ?: if (wasFavorite) coreCopy.unfavoriteFailed else coreCopy.favoriteFailed)
        }
    }
}
