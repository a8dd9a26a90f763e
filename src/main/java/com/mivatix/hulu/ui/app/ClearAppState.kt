/*
 * Resets the app to a signed-out state and sends the entry route to login. It first makes a server
 * call bounded by a timeout, then clears stored preferences and the auth session store, then
 * resets every in-memory Compose state it was handed. The server call runs while the stored
 * session still exists, because the store is cleared only after it. Only this last stage writes to
 * the passed-in states; none of them is read.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.core.auth.AuthSessionStore
import com.mivatix.hulu.core.auth.CurrentUserResponse
import com.mivatix.hulu.core.config.RemoteConfigData
import com.mivatix.hulu.core.jobs.DictionaryConfigResponse
import com.mivatix.hulu.core.jobs.DictionaryItemResponse
import com.mivatix.hulu.core.jobs.HotJobPositionCategoryConfigItem
import com.mivatix.hulu.core.jobs.HotJobPositionItem
import com.mivatix.hulu.ui.navigation.RootTab

import kotlinx.coroutines.withTimeout

/**
 * Suspends for at most about three seconds. withTimeout(3_000) throws on expiry, runCatching
 * absorbs that, and the call's result is discarded. All work after that point is non-suspending.
 * Callers must invoke it from a coroutine.
 */
internal suspend fun clearAppState(
    appPrefs: SharedPreferences,
    dictionaryPrefs: SharedPreferences,
    authSessionStore: AuthSessionStore,
    favorites: SnapshotStateList<String>,
    searchHistory: SnapshotStateList<String>,
    context: Context,
    language: AppLanguage,
    authSessionState: MutableState<AuthSession>,
    currentUserState: MutableState<CurrentUserResponse?>,
    lastLoginTypeState: MutableState<String?>,
    selectedTabRouteState: MutableState<String>,
    pendingAiPromptState: MutableState<String?>,
    pendingNotificationJobIdState: MutableState<String?>,
    hasRequestedNotificationPermissionState: MutableState<Boolean>,
    pendingDeepLinkJobIdState: MutableState<String?>,
    pendingNavigateToJobsState: MutableState<Boolean>,
    remoteConfigState: MutableState<RemoteConfigData>,
    dictionaryConfigState: MutableState<DictionaryConfigResponse>,
    jobPositionDictionaryState: MutableState<List<DictionaryItemResponse>>,
    hotJobPositionsState: MutableState<List<HotJobPositionItem>>,
    hotJobCategoryConfigsState: MutableState<List<HotJobPositionCategoryConfigItem>>,
    locationTreeState: MutableState<List<PickerNode>>,
    jobTypeTreeState: MutableState<List<PickerNode>>,
    selectedCityIdsState: MutableState<Set<String>>,
    selectedJobTypeIdsState: MutableState<Set<String>>,
    hasRequestedRemoteConfigState: MutableState<Boolean>,
    isRemoteConfigLoadingState: MutableState<Boolean>,
    showLanguageSheetState: MutableState<Boolean>,
    showProfileEditorSheetState: MutableState<Boolean>,
    showCitySheetState: MutableState<Boolean>,
    showTypeSheetState: MutableState<Boolean>,
    isProfileSavingState: MutableState<Boolean>,
    isAvatarUploadingState: MutableState<Boolean>,
    profileEditorAvatarModelState: MutableState<Any?>,
    profileEditorAvatarUrlState: MutableState<String?>,
    avatarCropSourceUriState: MutableState<Uri?>,
    companyLogoCropSourceUriState: MutableState<Uri?>,
    companyLogoCroppedUriState: MutableState<Uri?>,
    companyLogoRemoteUrlState: MutableState<String?>,
    isCompanyLogoUploadingState: MutableState<Boolean>,
    reopenProfileEditorAfterCropState: MutableState<Boolean>,
    resolvedEntryRouteState: MutableState<String>,
) {
    // Best-effort server call; failures and timeouts are ignored before local state is reset.
    runCatching { withTimeout(3_000) { fetchCurrentUser(context, language) } }

    // Only these two appPrefs keys are removed, and any other keys survive. apply() writes
    // asynchronously, so the disk update may finish after this function returns.
    appPrefs.edit().remove("search_history").remove("remote_config").apply()
    // Unlike appPrefs, the dictionary preferences are wiped completely.
    dictionaryPrefs.edit().clear().apply()
    authSessionStore.clear()

    // Replaced with a default-constructed AuthSession instead of null, matching the non-nullable
    // state type.
    authSessionState.value = AuthSession()
    currentUserState.value = null
    lastLoginTypeState.value = null
    // The root tab returns to the jobs route, so the next session starts there rather than on the
    // last-viewed tab.
    selectedTabRouteState.value = RootTab.JOBS.route
    pendingAiPromptState.value = null
    pendingNotificationJobIdState.value = null
    // Resetting this flag lets the notification permission prompt be requested again.
    hasRequestedNotificationPermissionState.value = false
    pendingDeepLinkJobIdState.value = null
    pendingNavigateToJobsState.value = false

    // Only the in-memory lists are cleared here. Of their stored copies, this function removes
    // only the search_history key.
    favorites.clear()
    searchHistory.clear()

    remoteConfigState.value = emptyRemoteConfig()
    dictionaryConfigState.value = emptyDictionaryConfig()
    jobPositionDictionaryState.value = emptyList()
    hotJobPositionsState.value = emptyList()
    hotJobCategoryConfigsState.value = emptyList()
    locationTreeState.value = emptyList()
    jobTypeTreeState.value = emptyList()
    selectedCityIdsState.value = emptySet()
    selectedJobTypeIdsState.value = emptySet()
    // Setting both request and loading flags to false makes remote config look never fetched, so a
    // later check can fetch it again.
    hasRequestedRemoteConfigState.value = false
    isRemoteConfigLoadingState.value = false

    // Closes every sheet and drops in-progress avatar and logo uploads, crops and URLs, so nothing
    // from the previous session reopens.
    showLanguageSheetState.value = false
    showProfileEditorSheetState.value = false
    showCitySheetState.value = false
    showTypeSheetState.value = false
    isProfileSavingState.value = false
    isAvatarUploadingState.value = false
    profileEditorAvatarModelState.value = null
    profileEditorAvatarUrlState.value = null
    avatarCropSourceUriState.value = null
    companyLogoCropSourceUriState.value = null
    companyLogoCroppedUriState.value = null
    companyLogoRemoteUrlState.value = null
    isCompanyLogoUploadingState.value = false
    reopenProfileEditorAfterCropState.value = false

    // Assigned last, after all other state is cleared.
    resolvedEntryRouteState.value = "login"
}
