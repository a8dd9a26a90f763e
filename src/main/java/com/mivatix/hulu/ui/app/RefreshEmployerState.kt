/*
 * Keeps employer screen state in step with the sign-in state, writing only into Compose state
 * holders the caller owns. Writes go through SnapshotStateList and MutableState, so composables
 * that read them recompose. The function keeps no state between calls. It hands the context and
 * language unchanged to both refresh helpers.
 */
package com.mivatix.hulu.ui.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.mivatix.hulu.core.auth.AuthSession
import com.mivatix.hulu.core.employer.EmployerCompanyDraft
import com.mivatix.hulu.ui.employer.EmployerPostedJob

/**
 * Makes no refresh calls when signed out: it only empties the employer lists, marks companies
 * unloaded and zeroes the posted-jobs badge. Signed in, it refreshes the posted-jobs badge, then
 * the companies, passing along the company info states.
 */
internal suspend fun refreshEmployerState(
    employerPostedJobs: SnapshotStateList<EmployerPostedJob>,
    employerCompanies: SnapshotStateList<EmployerCompanyDraft>,
    authSession: MutableState<AuthSession>,
    hasEmployerCompaniesLoaded: MutableState<Boolean>,
    context: Context,
    language: AppLanguage,
    employerPostedJobsBadge: MutableState<Int>,
    isCheckingEmployerCompanies: MutableState<Boolean>,
    companyInfoId: MutableState<String>,
    companyInfoName: MutableState<String>,
    companyInfoContactName: MutableState<String>,
    companyInfoPhone: MutableState<String>,
    companyInfoTelegram: MutableState<String>,
    companyInfoIntro: MutableState<String>,
    companyInfoScale: MutableState<String>,
    companyInfoLocationCode: MutableState<String>,
    companyLogoRemoteUrl: MutableState<String?>,
    companyInfoAddressLine: MutableState<String>,
    companyInfoPlaceId: MutableState<String>,
    companyInfoLat: MutableState<String>,
    companyInfoLng: MutableState<String>,
) {
    // This branch returns before touching isCheckingEmployerCompanies or any company info state,
    // so those keep whatever values they already had.
    if (!authSession.value.isAuthenticated) {
        employerPostedJobs.clear()
        employerCompanies.clear()
        // Resetting the flag along with the cleared list means an empty list reads as not yet
        // loaded, rather than as loaded with no companies.
        hasEmployerCompaniesLoaded.value = false
        employerPostedJobsBadge.value = 0
        return
    }

    // The badge call returns before the companies call starts, so the two refreshes run one after
    // the other, never side by side.
    refreshEmployerBadge(context, language, employerPostedJobsBadge)
    refreshEmployerCompanies(
        isCheckingEmployerCompanies = isCheckingEmployerCompanies,
        context = context,
        language = language,
        employerCompanies = employerCompanies,
        hasEmployerCompaniesLoaded = hasEmployerCompaniesLoaded,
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
