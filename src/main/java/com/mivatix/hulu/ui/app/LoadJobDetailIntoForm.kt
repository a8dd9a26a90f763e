/*
 * Fetches a posted job's full detail and copies it into the Compose state holders of the
 * job-posting form, then opens the "post-job-form" route. If the fetch fails, a toast is shown
 * instead. Offline and rejected jobs open in "resubmit" mode; every other status opens in "edit"
 * mode. formatSalaryInput turns nullable salary amounts into field text.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.mivatix.hulu.core.jobs.JobLocationLabelCache
import com.mivatix.hulu.core.jobs.JobsApi
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.employer.EmployerJobStatus
import com.mivatix.hulu.ui.employer.EmployerPostedJob

internal suspend fun loadJobDetailIntoForm(
    context: Context,
    language: AppLanguage,
    job: EmployerPostedJob,
    navController: NavHostController,
    isEditingJobForm: MutableState<Boolean>,
    editingJobId: MutableState<String>,
    jobFormSource: MutableState<String>,
    formJobTitle: MutableState<String>,
    formSalaryMin: MutableState<String>,
    formSalaryMax: MutableState<String>,
    formSalaryUnitId: MutableState<String>,
    formSettlementId: MutableState<String>,
    formAddress: MutableState<String>,
    formLocationCode: MutableState<String>,
    formOriginalAiAddress: MutableState<String>,
    formOriginalAiLocationCode: MutableState<String>,
    formPreserveAiAddressPayload: MutableState<Boolean>,
    formWorkPlaceId: MutableState<String>,
    formWorkLat: MutableState<String>,
    formWorkLng: MutableState<String>,
    formRequirements: MutableState<String>,
    formResponsibilities: MutableState<String>,
    formBenefits: MutableState<String>,
    formJobTypeIdsSerialized: MutableState<String>,
    copy: CoreFallbackCopy,
) {
    // Any exception from the fetch goes to onFailure, so no form state is written unless a detail
    // arrives.
    runCatching { JobsApi.getJdDetail(context, language, job.id) }
        .onSuccess { detail ->
        isEditingJobForm.value = true
        editingJobId.value = job.id
        jobFormSource.value = if (job.status == EmployerJobStatus.Offline || job.status == EmployerJobStatus.Rejected) "resubmit" else "edit"
        formJobTitle.value = detail.title
        formSalaryMin.value = formatSalaryInput(detail.salaryMin)
        formSalaryMax.value = formatSalaryInput(detail.salaryMax)
        // Unit and settlement are only overwritten when the detail has a non-blank value;
        // otherwise the form keeps what these states held before.
        detail.salaryTimeUnit?.takeIf { it.isNotBlank() }?.let { formSalaryUnitId.value = it }
        detail.salarySettlementUnit?.takeIf { it.isNotBlank() }?.let { formSettlementId.value = it }
        // Prefer the address text, then the structured address, then the resolved location label
        formAddress.value = detail.address?.text?.takeIf { it.isNotBlank() }
            ?: detail.address?.structured?.formattedAddress?.takeIf { it.isNotBlank() }
            ?: JobLocationLabelCache.resolveLabel(detail.location ?: "", language)
            ?: ""
        formLocationCode.value = detail.location ?: ""
        // The AI address fields and the preserve flag are reset, so the loaded job starts with no
        // AI address payload.
        formOriginalAiAddress.value = ""
        formOriginalAiLocationCode.value = ""
        formPreserveAiAddressPayload.value = false
        formWorkPlaceId.value = detail.address?.structured?.placeId ?: ""
        // Coordinates use Double.toString, giving "" when the structured address or the value is
        // absent.
        formWorkLat.value = detail.address?.structured?.latitude?.toString() ?: ""
        formWorkLng.value = detail.address?.structured?.longitude?.toString() ?: ""
        formRequirements.value = detail.requirements ?: ""
        formResponsibilities.value = detail.responsibilities ?: ""
        formBenefits.value = detail.benefits ?: ""
        // Tags are joined with commas, so ["a", "b"] gives "a,b" and an empty list gives "".
        formJobTypeIdsSerialized.value = detail.jobPositionTags.joinToString(",")
        // Navigation comes last, after every field above has been set.
        navController.navigate("post-job-form")
    }.onFailure {
        // The exception's message is shown when it has one; otherwise the generic save-failed copy
        // is shown.
        showAppToast(context, it.message ?: copy.genericSaveFailed)
    }
}

/** A salary for the form's text field: "" when there is none, whole amounts without ".0" (3000.0 gives "3000"). */
internal fun formatSalaryInput(value: Double?): String = when {
    value == null -> ""
    // Whole amounts are detected with a remainder check; 2500.5 leaves a remainder of 0.5, so it
    // keeps its decimal and becomes "2500.5".
    value % 1.0 == 0.0 -> value.toLong().toString()
    else -> value.toString()
}
