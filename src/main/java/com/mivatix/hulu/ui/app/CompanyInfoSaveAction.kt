/*
 * Saves the employer's company profile held in shared Compose state, uploading a newly cropped
 * logo first when there is one and then creating or updating the company through EmployerApi. The
 * class keeps no state of its own. It reads every form field from the MutableState and
 * SnapshotStateList references it is given, and writes the server's returned draft back into them.
 * save sets isCompanyInfoSaving on entry and clears it on each path out. When the save has just
 * created a company while a job post was waiting, it resets the post-job form and navigates to the
 * AI posting screen. Otherwise it only shows a saved toast.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavHostController
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.employer.EmployerApi
import com.mivatix.hulu.core.employer.EmployerCompanyDraft
import com.mivatix.hulu.core.file.FilesApi
import com.mivatix.hulu.core.file.GenerateUploadUrlRequest
import com.mivatix.hulu.core.file.resolveDisplayName
import com.mivatix.hulu.ui.components.showAppToast
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Every constructor argument is a reference shared with the caller, so each write made here is
 * seen at once by whatever reads the same state.
 */
internal class CompanyInfoSaveAction(
    private val context: Context,
    private val controller: NavHostController,
    private val language: AppLanguage,
    private val coreCopy: CoreFallbackCopy,
    private val strings: EmployerStrings,
    private val analytics: FirebaseAnalytics,
    private val employerCompanies: SnapshotStateList<EmployerCompanyDraft>,
    private val hasEmployerCompaniesLoaded: MutableState<Boolean>,
    private val pendingPostJobAfterCompanyCreate: MutableState<Boolean>,
    private val isCompanyInfoSaving: MutableState<Boolean>,
    private val isCompanyLogoUploading: MutableState<Boolean>,
    private val companyInfoId: MutableState<String>,
    private val companyInfoName: MutableState<String>,
    private val companyInfoScale: MutableState<String>,
    private val companyInfoLocationCode: MutableState<String>,
    private val companyInfoAddressLine: MutableState<String>,
    private val companyInfoPlaceId: MutableState<String>,
    private val companyInfoLat: MutableState<String>,
    private val companyInfoLng: MutableState<String>,
    private val companyInfoContactName: MutableState<String>,
    private val companyInfoPhone: MutableState<String>,
    private val companyInfoTelegram: MutableState<String>,
    private val companyInfoIntro: MutableState<String>,
    private val companyLogoRemoteUrl: MutableState<String?>,
    private val companyLogoCroppedUri: MutableState<Uri?>,
    private val isEmployerEditingJobForm: MutableState<Boolean>,
    private val employerEditingJobId: MutableState<String>,
    private val employerJobFormSource: MutableState<String>,
    private val employerFormJobTypeIdsSerialized: MutableState<String>,
    private val employerFormJobTitle: MutableState<String>,
    private val employerFormAddress: MutableState<String>,
    private val employerFormLocationCode: MutableState<String>,
    private val employerFormOriginalAiAddress: MutableState<String>,
    private val employerFormOriginalAiLocationCode: MutableState<String>,
    private val employerFormPreserveAiAddressPayload: MutableState<Boolean>,
    private val employerFormWorkPlaceId: MutableState<String>,
    private val employerFormWorkLat: MutableState<String>,
    private val employerFormWorkLng: MutableState<String>,
    private val employerFormSalaryMin: MutableState<String>,
    private val employerFormSalaryMax: MutableState<String>,
    private val employerFormSalaryUnitId: MutableState<String>,
    private val employerFormSettlementId: MutableState<String>,
    private val employerFormRequirements: MutableState<String>,
    private val employerFormResponsibilities: MutableState<String>,
    private val employerFormBenefits: MutableState<String>,
    private val employerAiContent: MutableState<String>,
    private val employerAiQuickOpenSource: MutableState<String>
) {
    // Failures from the upload and the upsert are caught with runCatching and shown as toasts, so
    // this returns normally in those cases.
    suspend fun save() {
            isCompanyInfoSaving.value = true
            // This is captured before the upsert because companyInfoId is later handed to
            // applyCompanyDraft with the returned draft. The post-job branch needs to know whether
            // this call began as a create.
            val wasCreatingCompany = companyInfoId.value.isBlank()
            // Stays true when no new logo was picked, so the save goes ahead with the existing
            // companyLogoRemoteUrl.
            var logoUploadSucceeded = true
            val selectedLogoUri = companyLogoCroppedUri.value
            // A newly cropped logo is uploaded first; the company is only saved if that succeeds.
            if (selectedLogoUri != null) {
                // This flag is set only around the upload step, separately from
                // isCompanyInfoSaving, which stays true for the whole save.
                isCompanyLogoUploading.value = true
                // Name lookup, the upload-URL request and the upload itself share one runCatching,
                // so a failure in any of the three counts as one failed upload.
                val uploadResult = runCatching {
                    val fileName = resolveDisplayName(context, selectedLogoUri)
                    val uploadUrl =
                        FilesApi.getUploadUrl(
                            context = context,
                            language = language,
                            request =
                                GenerateUploadUrlRequest(
                                    businessType = "avatar",
                                    filename = fileName
                                )
                        )
                    FilesApi.uploadFile(context, language, selectedLogoUri, uploadUrl)
                    // The fileUrl reported with the upload URL becomes the logo URL sent in the
                    // draft below.
                    uploadUrl.fileUrl
                }
                uploadResult.onSuccess { uploadedLogoUrl ->
                    companyLogoRemoteUrl.value = uploadedLogoUrl
                    // Clearing the cropped Uri means that if the company upsert then fails, a
                    // retry reuses the uploaded URL and does not upload the image again.
                    companyLogoCroppedUri.value = null
                }.onFailure {
                    showAppToast(context, it.message ?: coreCopy.avatarUploadFailed)
                }
                // This is false only when a logo was selected and the upload threw.
                logoUploadSucceeded = uploadResult.isSuccess
                isCompanyLogoUploading.value = false
            }
            // On a failed upload the company is not saved and the cropped Uri is kept for another
            // try. The saving flag is cleared here because this return skips the reset at the end.
            if (!logoUploadSucceeded) {
                isCompanyInfoSaving.value = false
                return
            }
            // In the draft, a blank id becomes null, which is the create case. shortName is the
            // first 20 characters, so a 25-character name is cut to 20. A blank place id becomes
            // null. Latitude and longitude parse to Double or null, so "11.55" gives 11.55, while
            // "" or "abc" gives null.
            val result = runCatching {
                EmployerApi.upsertCompany(
                    context = context,
                    language = language,
                    draft = EmployerCompanyDraft(
                        id = companyInfoId.value.takeIf { it.isNotBlank() },
                        fullName = companyInfoName.value,
                        shortName = companyInfoName.value.take(20),
                        scale = companyInfoScale.value,
                        contactName = companyInfoContactName.value,
                        contactPhone = companyInfoPhone.value,
                        telegramUsername = companyInfoTelegram.value,
                        logoUrl = companyLogoRemoteUrl.value,
                        description = companyInfoIntro.value,
                        location = companyInfoLocationCode.value,
                        addressText = companyInfoAddressLine.value,
                        addressPlaceId = companyInfoPlaceId.value.ifBlank { null },
                        addressLatitude = companyInfoLat.value.toDoubleOrNull(),
                        addressLongitude = companyInfoLng.value.toDoubleOrNull()
                    )
                )
            }
            // Here draft is the company as returned by upsertCompany, not the one that was sent.
            result.onSuccess { draft ->
                val changedRequestedFields = buildList {
                    add("name")
                    add("contact_name")
                    add("phone")
                    if (companyInfoTelegram.value.isNotBlank()) {
                        add("telegram")
                    }
                    if (companyInfoAddressLine.value.isNotBlank()) {
                        add("address")
                    }
                    if (companyInfoScale.value.isNotBlank()) {
                        add("scale")
                    }
                    if (companyInfoIntro.value.isNotBlank()) {
                        add("intro")
                    }
                    if (!companyLogoRemoteUrl.value.isNullOrBlank()) {
                        add("logo")
                    }
                }.joinToString(",")
                AnalyticsTracker.logEmployerCompanySaveSuccess(
                    analytics = analytics,
                    fieldsChanged = changedRequestedFields
                )
                // Copies the returned draft's values back into the form states, so the form shows
                // what the server stored.
                applyCompanyDraft(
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
                    draft = draft
                )
                // Keeps the in-memory company list in step with the saved draft without a reload,
                // and hasEmployerCompaniesLoaded marks that list as loaded.
                employerCompanies.upsertEmployerCompany(draft)
                hasEmployerCompaniesLoaded.value = true
                // Both conditions must hold. Saving an existing company while a post is pending
                // takes the else branch and leaves pendingPostJobAfterCompanyCreate set.
                if (pendingPostJobAfterCompanyCreate.value && wasCreatingCompany) {
                    pendingPostJobAfterCompanyCreate.value = false
                    showAppToast(context, strings.companyCreatedSuccess)
                    // The job form is reset before navigating so the posting screen does not open
                    // with fields left over from an earlier job.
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
                        employerFormPreserveAiAddressPayload =
                            employerFormPreserveAiAddressPayload,
                        employerFormWorkPlaceId = employerFormWorkPlaceId,
                        employerFormWorkLat = employerFormWorkLat,
                        employerFormWorkLng = employerFormWorkLng,
                        employerFormSalaryMin = employerFormSalaryMin,
                        employerFormSalaryMax = employerFormSalaryMax,
                        employerFormSalaryUnitId = employerFormSalaryUnitId,
                        employerFormSettlementId = employerFormSettlementId,
                        employerFormRequirements = employerFormRequirements,
                        employerFormResponsibilities = employerFormResponsibilities,
                        employerFormBenefits = employerFormBenefits
                    )
                    // Clears any earlier AI input, and the source value records that the AI post
                    // screen was opened after company creation.
                    employerAiContent.value = ""
                    employerAiQuickOpenSource.value = "company_created"
                    controller.navigate("post-job-ai")
                } else {
                    showAppToast(context, strings.companySaved)
                }
            }.onFailure {
                // The error code is the exception's simple class name, so an IOException is logged
                // as "IOException".
                AnalyticsTracker.logEmployerCompanySaveFail(
                    analytics = analytics,
                    errorCode = it::class.java.simpleName,
                    errorMessage = it.message
                )
                // The exception message is preferred, and the generic copy is used only when the
                // message is null.
                showAppToast(context, it.message ?: coreCopy.genericSaveFailed)
            }
            // Reached after either outcome of the upsert, since both are handled above without
            // rethrowing.
            isCompanyInfoSaving.value = false
    }
}
