/*
 * Holds fallback user-facing texts for request, sign-in, profile, job, map and avatar-upload
 * failures, plus relative-time labels; the four helper methods fill the format-string fields with
 * numbers through String.format.
 */
package com.mivatix.hulu.ui.app

data class CoreFallbackCopy(
    val requestFailedFormat: String,
    val sessionExpired: String,
    val openLinkFailed: String,
    val favoriteFailed: String,
    val unfavoriteFailed: String,
    val avatarUploadFailed: String,
    val loadCurrentUserFailed: String,
    val googleAuthCancelled: String,
    val googleIdTokenMissing: String,
    val googleLoginFailed: String,
    val facebookLoginFailed: String,
    val testLoginFailed: String,
    val googleClientIdMissing: String,
    val telegramLoginFailed: String,
    val telegramAuthFailed: String,
    val telegramCallbackInvalid: String,
    val telegramAuthLaunchFailed: String,
    val telegramAuthEntryEmpty: String,
    val currentUserEmpty: String,
    val genericSaveFailed: String,
    val updateCurrentUserFailed: String,
    val responseDataEmptySuffix: String,
    val tokenEmptySuffix: String,
    val updateIntentionFailed: String,
    val createIntentionFailed: String,
    val jobsLoadFailed: String,
    val jobLocationLoadFailed: String,
    val openMapFailed: String,
    val uploadUrlFailed: String,
    val uploadUrlMissingParams: String,
    val readAvatarFileFailed: String,
    val uploadAvatarFailedFormat: String,
    val saveAvatarFailed: String,
    val compressAvatarFailed: String,
    val justNow: String,
    val minutesAgoFormat: String,
    val hoursAgoFormat: String,
    val recommendationByPreference: String,
) {
    /**
     * String.format uses the device's default locale, so digits may be localized; a format with %d
     * and status 404 yields the text with 404 in that slot.
     */
    fun requestFailed(statusCode: Int): String = String.format(requestFailedFormat, statusCode)

    fun uploadAvatarFailed(statusCode: Int, suffix: String): String {
        // Arguments go in as status code then suffix, so the format must use them in that order or
        // pick them by index such as %2$s.
        return String.format(uploadAvatarFailedFormat, statusCode, suffix)
    }

    /**
     * A minutes value of 5 yields the format's text with 5 in its single number slot.
     */
    fun minutesAgo(minutes: Long): String = String.format(minutesAgoFormat, minutes)

    /**
     * A format whose specifier cannot take a Long throws at call time.
     */
    fun hoursAgo(hours: Long): String = String.format(hoursAgoFormat, hours)
}
