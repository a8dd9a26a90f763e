/*
 * Sends the employer's pasted text to the quick-extract call and, when fields come back, loads
 * them into the post-job form state and opens the form. The recognizing flag is raised before the
 * call and lowered after either outcome. Extracted values overwrite the job fields, while company
 * contact fields are filled only where they are blank. Afterwards the company's saved address
 * fills the job address only if it is still empty. A failed extraction or a thrown error shows a
 * toast and changes no form field.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.employer.EmployerApi
import com.mivatix.hulu.core.jobs.JobLocationLabelCache
import com.mivatix.hulu.ui.components.showAppToast
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Every MutableState argument is written in place, so the caller's form and company state change
 * directly; it must run inside a coroutine.
 */
internal suspend fun employerAiQuickExtract(
    analytics: FirebaseAnalytics,
    isEmployerAiRecognizing: MutableState<Boolean>, context: Context,
    language: AppLanguage, employerAiContent: MutableState<String>, employerEs: EmployerStrings,
    navController: NavHostController,
    isEmployerEditingJobForm: MutableState<Boolean>, employerEditingJobId: MutableState<String>, employerJobFormSource: MutableState<String>,
    employerFormJobTitle: MutableState<String>, employerFormSalaryMin: MutableState<String>, employerFormSalaryMax: MutableState<String>,
    employerFormSalaryUnitId: MutableState<String>, employerFormSettlementId: MutableState<String>,
    employerFormAddress: MutableState<String>, employerFormLocationCode: MutableState<String>,
    employerFormOriginalAiAddress: MutableState<String>, employerFormOriginalAiLocationCode: MutableState<String>,
    employerFormPreserveAiAddressPayload: MutableState<Boolean>, employerFormWorkPlaceId: MutableState<String>,
    employerFormWorkLat: MutableState<String>, employerFormWorkLng: MutableState<String>, employerFormRequirements: MutableState<String>,
    employerFormResponsibilities: MutableState<String>, employerFormBenefits: MutableState<String>,
    employerFormJobTypeIdsSerialized: MutableState<String>, companyInfoName: MutableState<String>,
    companyInfoContactName: MutableState<String>, companyInfoPhone: MutableState<String>, companyInfoTelegram: MutableState<String>,
    companyInfoLocationCode: MutableState<String>, companyInfoAddressLine: MutableState<String>,
    companyInfoPlaceId: MutableState<String>, companyInfoLat: MutableState<String>, companyInfoLng: MutableState<String>,
    coreCopy: CoreFallbackCopy
) {
    isEmployerAiRecognizing.value = true
    AnalyticsTracker.logEmployerAiQuickPath(analytics, "ai")
    runCatching {
        EmployerApi.quickExtractJob(
            context = context,
            language = language,
            content = employerAiContent.value,
        )
    }.onSuccess { payload ->
        val fields = payload.fields ?: payload.candidates.firstOrNull()
        // fields is payload.fields, else the first candidate; if extracted is true but both are
        // missing, the else branch shows the error toast.
        if (payload.extracted && fields != null) {
            // Marking the form as new also lets fillEmployerFormAddressFromCompanyIfEmpty run,
            // since it returns early while a job is being edited.
            isEmployerEditingJobForm.value = false
            // A new job: it must not be published as an update of a job edited before.
            employerEditingJobId.value = ""
            employerJobFormSource.value = "ai_quick"
            val locationValue = fields.location.orEmpty()
            val addressValue = fields.address.orEmpty()
            // The resolved label is only a fallback for the visible address and is not stored on
            // its own.
            val mapped = JobLocationLabelCache.resolveLabel(locationValue, language).orEmpty()
            employerFormJobTitle.value = fields.title.orEmpty()
            employerFormSalaryMin.value = fields.salaryMin?.toString().orEmpty()
            employerFormSalaryMax.value = fields.salaryMax?.toString().orEmpty()
            // Units are replaced only when the extraction supplies them; otherwise the earlier
            // selection stays.
            fields.salaryTimeUnit?.let { employerFormSalaryUnitId.value = it }
            fields.salarySettlementUnit?.let { employerFormSettlementId.value = it }
            // Example: address blank, location "X1" whose label resolves to "Town" gives "Town";
            // with no label it gives "X1".
            employerFormAddress.value =
                addressValue.ifBlank { mapped.ifBlank { locationValue } }
            employerFormLocationCode.value = locationValue
            employerFormOriginalAiAddress.value = addressValue
            employerFormOriginalAiLocationCode.value = locationValue
            // True only when the extraction gave a literal address; the company fill below resets
            // it to false when it supplies the address.
            employerFormPreserveAiAddressPayload.value = addressValue.isNotBlank()
            // Clears the previous place and coordinates so an old map pin does not travel with the
            // new address text.
            employerFormWorkPlaceId.value = ""
            employerFormWorkLat.value = ""
            employerFormWorkLng.value = ""
            employerFormRequirements.value = fields.requirements.orEmpty()
            employerFormResponsibilities.value = fields.responsibilities.orEmpty()
            employerFormBenefits.value = fields.benefits.orEmpty()
            // An empty tag list gives an empty string.
            employerFormJobTypeIdsSerialized.value =
                fields.jobPositionTags.joinToString(",")
            // Company details the employer already entered are kept; the extraction only fills
            // gaps.
            if (companyInfoName.value.isBlank()) {
                companyInfoName.value = fields.companyName.orEmpty()
            }
            if (companyInfoContactName.value.isBlank()) {
                companyInfoContactName.value = fields.contactName.orEmpty()
            }
            if (companyInfoPhone.value.isBlank()) {
                companyInfoPhone.value = fields.contactPhone.orEmpty()
            }
            if (companyInfoTelegram.value.isBlank()) {
                companyInfoTelegram.value = fields.contactTelegram.orEmpty()
            }
            // This acts only when address, resolved label and location were all blank and the
            // company has a location code, copying its place id and coordinates too.
            fillEmployerFormAddressFromCompanyIfEmpty(
                isEmployerEditingJobForm = isEmployerEditingJobForm,
                employerFormAddress = employerFormAddress,
                companyInfoLocationCode = companyInfoLocationCode,
                companyInfoAddressLine = companyInfoAddressLine,
                language = language,
                employerFormLocationCode = employerFormLocationCode,
                employerFormPreserveAiAddressPayload = employerFormPreserveAiAddressPayload,
                companyInfoPlaceId = companyInfoPlaceId,
                employerFormWorkPlaceId = employerFormWorkPlaceId,
                companyInfoLat = companyInfoLat,
                employerFormWorkLat = employerFormWorkLat,
                companyInfoLng = companyInfoLng,
                employerFormWorkLng = employerFormWorkLng,
            )
            navController.navigate("post-job-form")
        } else {
            // Falls back to the "need content" string when the service gives no error message.
            context.showAppToast(payload.errorMessage ?: employerEs.aiRecognizeNeedContent)
        }
    }.onFailure { err ->
        context.showAppToast(err.message ?: coreCopy.genericSaveFailed)
    }.also {
        // Runs after both success and failure handlers, so the flag is always cleared.
        isEmployerAiRecognizing.value = false
    }
}
