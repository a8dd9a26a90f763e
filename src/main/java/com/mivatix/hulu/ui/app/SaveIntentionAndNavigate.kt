package com.mivatix.hulu.ui.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.core.auth.CurrentUserResponse

private suspend fun saveIntentionAndNavigate(
    navController: NavHostController,
    selectedCityIds: MutableState<Set<String>>,
    selectedJobTypeIds: MutableState<Set<String>>,
    authSession: MutableState<AuthSession>,
    context: Context,
    language: AppLanguage,
    currentUser: MutableState<CurrentUserResponse?>,
    intentionPrefs: SharedPreferences,
    copy: CoreFallbackCopy
) {
    // The selections are passed both as state holders and as the values read now, and saved in
    // Create mode.
    val saved = saveRemoteIntention(
        authSession,
        context,
        language,
        currentUser,
        selectedCityIds,
        selectedJobTypeIds,
        intentionPrefs,
        copy,
        selectedCityIds.value,
        selectedJobTypeIds.value,
        IntentionSaveMode.Create,
        true
    )
    // Navigation happens only when the save reports success; otherwise the intention screen stays
    // shown.
    if (saved) {
        navController.navigate("tabs") {
            // Removing "intention" inclusively keeps Back from tabs from returning to it.
            popUpTo("intention") { inclusive = true }
        }
    }
}
