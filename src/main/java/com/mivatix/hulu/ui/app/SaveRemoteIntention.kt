/*
 * Keeps a user's job intention (cities and job types) in three places: the on-screen selection, a
 * per-user copy in intentionPrefs, and the backend. saveRemoteIntention pushes a choice to all
 * three and marks the local copy when the backend call fails. restoreIntentionSelection reads in
 * the other direction: it prefers the local copy, resends it if marked, and otherwise seeds it
 * from the backend. The private read and write helpers own the key layout that both paths share.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.core.auth.CurrentUserResponse
import com.mivatix.hulu.core.intention.IntentionApi
import com.mivatix.hulu.ui.components.showAppToast

/**
 * Saves the chosen cities and job types as the user's job intention (created or updated on the
 * backend) and keeps them in [intentionPrefs]; a selection the backend didn't take is kept marked
 * localChanged and sent again at the next start. Returns whether the backend saved it.
 */
internal suspend fun saveRemoteIntention(
    authSession: MutableState<AuthSession>,
    context: Context,
    language: AppLanguage,
    currentUser: MutableState<CurrentUserResponse?>,
    selectedCityIds: MutableState<Set<String>>,
    selectedJobTypeIds: MutableState<Set<String>>,
    intentionPrefs: SharedPreferences,
    copy: CoreFallbackCopy,
    cityIds: Set<String>,
    jobTypeIds: Set<String>,
    mode: IntentionSaveMode,
    showErrorToast: Boolean,
): Boolean {
    // The on-screen selection changes first and stays changed even when the request below fails or
    // never runs.
    selectedCityIds.value = cityIds
    selectedJobTypeIds.value = jobTypeIds
    // The session's id wins, and the loaded user's id covers a session that has none yet. When
    // signed out or with no id at all, nothing is saved locally or remotely and false is returned.
    val userId = authSession.value.userId ?: currentUser.value?.id
    if (!authSession.value.isAuthenticated || userId == null) return false
    // The backend keeps one work location: the first city chosen.
    val result = runCatching {
        // Create and Update send the same payload; mode only picks the endpoint and the error
        // wording.
        when (mode) {
            IntentionSaveMode.Create -> IntentionApi.createJobIntention(
                context, language, expectedPositions = jobTypeIds.toList(), expectedLocation = cityIds.firstOrNull(),
            )
            IntentionSaveMode.Update -> IntentionApi.updateJobIntention(
                context, language, expectedPositions = jobTypeIds.toList(), expectedLocation = cityIds.firstOrNull(),
            )
        }
    }
    // Written on success and on failure alike: success clears localChanged and failure sets it.
    // For example, two cities plus a network error leave both cities stored with localChanged
    // true, for restoreIntentionSelection to resend.
    writeIntentionSelection(intentionPrefs, userId, PersistedIntentionSelection(cityIds, jobTypeIds, localChanged = result.isFailure))
    result.exceptionOrNull()?.let { error ->
        if (showErrorToast) {
            context.showAppToast(
                error.message ?: if (mode == IntentionSaveMode.Create) copy.createIntentionFailed else copy.updateIntentionFailed
            )
        }
    }
    return result.isSuccess
}

/**
 * Puts the signed-in user's intention into the selection: the one kept on this device (sending it
 * again when the backend didn't take it), else the backend's. Returns false only when the backend
 * says the user has none.
 */
internal suspend fun restoreIntentionSelection(
    authSession: MutableState<AuthSession>,
    context: Context,
    language: AppLanguage,
    currentUser: MutableState<CurrentUserResponse?>,
    selectedCityIds: MutableState<Set<String>>,
    selectedJobTypeIds: MutableState<Set<String>>,
    intentionPrefs: SharedPreferences,
    copy: CoreFallbackCopy,
): Boolean {
    // Without a session user id nothing is read and true is returned, the same as when an
    // intention exists.
    val userId = authSession.value.userId ?: return true
    val persisted = readIntentionSelection(intentionPrefs, userId)
    if (persisted.hasSelection()) {
        selectedCityIds.value = persisted.cityIds
        selectedJobTypeIds.value = persisted.jobTypeIds
        // The resend is an Update with toasts off, and its result is not used. True is returned
        // either way, and a failure leaves localChanged set for the next start.
        if (persisted.localChanged) {
            saveRemoteIntention(
                authSession, context, language, currentUser, selectedCityIds, selectedJobTypeIds, intentionPrefs, copy,
                persisted.cityIds, persisted.jobTypeIds, IntentionSaveMode.Update, false,
            )
        }
        return true
    }
    // A failed request returns true, the same as success, so only a null answer from
    // getJobIntention gives false. Neither early return writes anything.
    val remote = runCatching { IntentionApi.getJobIntention(context) }.getOrElse { return true } ?: return false
    // The backend gives a single location, so the restored city set holds at most one id.
    val selection = PersistedIntentionSelection(setOfNotNull(remote.expectedLocation), remote.expectedPositions.toSet())
    selectedCityIds.value = selection.cityIds
    selectedJobTypeIds.value = selection.jobTypeIds
    writeIntentionSelection(intentionPrefs, userId, selection)
    return true
}

// One entry set per user, so a user signing in on this device never takes over another's choice.
private fun readIntentionSelection(prefs: SharedPreferences, userId: String) = PersistedIntentionSelection(
    cityIds = prefs.getStringSet("${userId}_city_ids", null).orEmpty().toSet(),
    jobTypeIds = prefs.getStringSet("${userId}_job_type_ids", null).orEmpty().toSet(),
    localChanged = prefs.getBoolean("${userId}_local_changed", false),
)

/**
 * Writes the same three per-user keys that readIntentionSelection reads. apply() writes
 * asynchronously, so the stored copy may land after this returns.
 */
private fun writeIntentionSelection(prefs: SharedPreferences, userId: String, selection: PersistedIntentionSelection) {
    prefs.edit()
        .putStringSet("${userId}_city_ids", selection.cityIds)
        .putStringSet("${userId}_job_type_ids", selection.jobTypeIds)
        .putBoolean("${userId}_local_changed", selection.localChanged)
        .apply()
}
