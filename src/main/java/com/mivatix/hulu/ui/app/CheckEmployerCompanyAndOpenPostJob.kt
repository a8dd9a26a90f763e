/*
 * Decides where an employer lands after asking to post a job: the company-info screen, the AI
 * posting chat, or the posted-jobs list. It loads the employer's companies only if they have not
 * been loaded yet, then looks at the first company in the list. With no company, it sets a pending
 * flag so posting can resume once a company is created, and opens company-info. With a company, it
 * copies that company into the caller's company-info states and asks the server whether any job
 * exists. If none exists, it resets the shared job form before opening the AI chat; otherwise it
 * opens the job list.
 */
package com.mivatix.hulu.ui.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavHostController

import com.mivatix.hulu.core.employer.EmployerApi
import com.mivatix.hulu.core.employer.EmployerCompanyDraft
import com.mivatix.hulu.ui.components.showAppToast
import kotlin.coroutines.cancellation.CancellationException

/**
 * Suspends during the company refresh and the posted-jobs request; all navigation and state writes
 * happen after those calls return.
 */
internal suspend fun checkEmployerCompanyAndOpenPostJob(
    employerCompanies: SnapshotStateList<EmployerCompanyDraft>,
    navController: NavHostController,
    hasEmployerCompaniesLoaded: MutableState<Boolean>,
    isCheckingEmployerCompanies: MutableState<Boolean>,
    context: Context,
    language: AppLanguage,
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
    pendingPostJobAfterCompanyCreate: MutableState<Boolean>,
    isEmployerEditingJobForm: MutableState<Boolean>,
    employerEditingJobId: MutableState<String>,
    employerJobFormSource: MutableState<String>,
    employerFormJobTypeIdsSerialized: MutableState<String>,
    employerFormJobTitle: MutableState<String>,
    employerFormAddress: MutableState<String>,
    employerFormLocationCode: MutableState<String>,
    employerFormOriginalAiAddress: MutableState<String>,
    employerFormOriginalAiLocationCode: MutableState<String>,
    employerFormPreserveAiAddressPayload: MutableState<Boolean>,
    employerFormWorkPlaceId: MutableState<String>,
    employerFormWorkLat: MutableState<String>,
    employerFormWorkLng: MutableState<String>,
    employerFormSalaryMin: MutableState<String>,
    employerFormSalaryMax: MutableState<String>,
    employerFormSalaryUnitId: MutableState<String>,
    employerFormSettlementId: MutableState<String>,
    employerFormRequirements: MutableState<String>,
    employerFormResponsibilities: MutableState<String>,
    employerFormBenefits: MutableState<String>,
    employerAiContent: MutableState<String>,
    employerAiQuickOpenSource: MutableState<String>,
    coreCopy: CoreFallbackCopy,
) {
        // The refresh is skipped when the loaded flag is already true, so the list already held is
        // used as is; the refresh gets the loaded flag and the company-info states, which it may
        // update.
        if (!hasEmployerCompaniesLoaded.value) {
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
        // Only the first company is used, even if the employer has several, and an empty list
        // counts as having no company.
        val existingCompany = employerCompanies.firstOrNull()
        if (existingCompany == null) {
            // The flag is set before navigating so the company-info flow can continue to posting
            // after saving; nothing in this function clears it.
            pendingPostJobAfterCompanyCreate.value = true
            navController.navigate("company-info")
        } else {
            // The company fields are copied before the job check runs, so they stay set whichever
            // screen opens next, even when the request fails.
            applyCompanyDraft(
                draft = existingCompany,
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
            // A page size of 1 is enough because only the existence of a posted job matters. Any
            // thrown error but a cancellation becomes a toast, falling back to the generic
            // save-failed text when it has no message, and no navigation happens.
            runCatching {
                // The result counts as "no jobs" only when total is at most zero and the list is
                // empty; for example, total 0 with one returned row, or total 3 with an empty
                // list, both go to the job list.
                EmployerApi.listMyPostedJobs(
                    context = context,
                    language = language,
                    current = 1,
                    pageSize = 1,
                )
            }.onSuccess { page ->
                if (page.total <= 0 && page.list.isEmpty()) {
                    // 首次发布：重置表单状态，再进入 AI 对话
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
                    // The AI content is cleared along with the form, so the chat starts with no
                    // carried-over text.
                    employerAiContent.value = ""
                    // A fixed source value is set on this path, so every first-post entry through
                    // this function reports the same source to the AI screen.
                    employerAiQuickOpenSource.value = "profile_card"
                    navController.navigate("post-job-ai")
                } else {
                    // Even one existing job skips the AI flow and opens the list of posted jobs.
                    navController.navigate("employer-jobs")
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // On failure the job form is left untouched, while the company-info states have
                // already been filled above.
                showAppToast(context, error.message ?: coreCopy.genericSaveFailed)
            }
        }
}
