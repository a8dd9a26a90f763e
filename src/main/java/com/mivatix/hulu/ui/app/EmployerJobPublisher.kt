package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavHostController
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.employer.EmployerApi
import com.mivatix.hulu.core.employer.EmployerPublishedJob
import com.mivatix.hulu.core.jobs.formatPublishedAtLabel
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.employer.EmployerAddressDefaults
import com.mivatix.hulu.ui.employer.EmployerPostedJob
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Holds the employer form's Compose state holders and reads their current values each time publish
 * runs. It writes results back into shared state: the success title, the posted-jobs list and its
 * status, and the badge count. Unlike the others, the job type ids are passed as a plain Set
 * rather than as a state holder.
 */
internal class EmployerJobPublisher(
    private val isEmployerJobSubmitting: MutableState<Boolean>,
    private val employerFormJobTitle: MutableState<String>,
    private val employerEs: EmployerStrings,
    private val employerFormPreserveAiAddressPayload: MutableState<Boolean>,
    private val employerFormOriginalAiAddress: MutableState<String>,
    private val employerFormOriginalAiLocationCode: MutableState<String>,
    private val employerFormLocationCode: MutableState<String>,
    private val selectedCityIds: MutableState<Set<String>>,
    private val employerFormAddress: MutableState<String>,
    private val employerFormWorkPlaceId: MutableState<String>,
    private val employerFormWorkLat: MutableState<String>,
    private val employerFormWorkLng: MutableState<String>,
    private val context: Context,
    private val language: AppLanguage,
    private val employerFormJobTypeIds: Set<String>,
    private val employerEditingJobId: MutableState<String>,
    private val companyInfoId: MutableState<String>,
    private val companyInfoName: MutableState<String>,
    private val employerFormSalaryMin: MutableState<String>,
    private val employerFormSalaryMax: MutableState<String>,
    private val employerFormSalaryUnitId: MutableState<String>,
    private val employerFormSettlementId: MutableState<String>,
    private val employerFormRequirements: MutableState<String>,
    private val employerFormResponsibilities: MutableState<String>,
    private val employerFormBenefits: MutableState<String>,
    private val companyInfoContactName: MutableState<String>,
    private val companyInfoPhone: MutableState<String>,
    private val companyInfoTelegram: MutableState<String>,
    private val analytics: FirebaseAnalytics,
    private val navController: NavHostController,
    private val employerSuccessJobTitle: MutableState<String>,
    private val employerJobFormSource: MutableState<String>,
    private val employerPostedJobs: SnapshotStateList<EmployerPostedJob>,
    private val employerPostedJobsStatus: MutableState<String>,
    private val employerPostedJobsBadge: MutableState<Int>,
    private val coreCopy: CoreFallbackCopy,
) {
    // Builds one publish request from the form, sends it, and on success updates analytics, the
    // local list and the badge, then navigates away. On failure it shows a toast.
    suspend fun publish() {
        // Guards against a second concurrent submit. The flag is set before the suspending call
        // and cleared once either the success or the failure branch has run.
        if (isEmployerJobSubmitting.value) return
        isEmployerJobSubmitting.value = true
        // A blank or whitespace-only title falls back to the localized form label instead of being
        // sent empty.
        val safeJobTitle = employerFormJobTitle.value.trim().ifBlank { employerEs.formJobTitle }
        // Quick-create mode applies only when the preserve flag is on and the original AI address
        // has content. For example, preserve=true with an address of "  " falls through to the
        // manual form fields.
        val aiPayloadActive =
            employerFormPreserveAiAddressPayload.value && employerFormOriginalAiAddress.value.isNotBlank()
        val effectiveLocationCode = when {
            // In AI mode the AI location code wins. If it is blank, the code resolves the location
            // exactly as the manual path does.
            aiPayloadActive ->
                employerFormOriginalAiLocationCode.value.ifBlank {
                    resolveEmployerJobLocationCode(employerFormLocationCode, selectedCityIds)
                }
            else -> resolveEmployerJobLocationCode(employerFormLocationCode, selectedCityIds)
        }
        val effectiveAddress =
            if (aiPayloadActive) {
                // The AI address is sent as stored, untrimmed.
                employerFormOriginalAiAddress.value
            } else {
                employerFormAddress.value.ifBlank { null }
            }
        // In AI mode the place id and both coordinates are dropped, so the request carries the AI
        // address with no map point.
        val effectiveWorkPlaceId =
            if (aiPayloadActive) null else employerFormWorkPlaceId.value.ifBlank { null }
        // Coordinates that fail to parse, such as an empty string or "abc", become null.
        val effectiveWorkLat =
            if (aiPayloadActive) null else employerFormWorkLat.value.toDoubleOrNull()
        val effectiveWorkLng =
            if (aiPayloadActive) null else employerFormWorkLng.value.toDoubleOrNull()
        // Any single field is enough to count as a map point. For example, a parsed latitude with
        // a blank longitude still counts.
        val hasGoogleMapsWorkPoint =
            !effectiveWorkPlaceId.isNullOrBlank() ||
                effectiveWorkLat != null ||
                effectiveWorkLng != null
        // The source is chosen in priority order: quick_create, then google_maps, then manual,
        // then null. A manual address combined with a place id reports google_maps.
        val addressSourceForPublish = when {
            aiPayloadActive -> "quick_create"
            hasGoogleMapsWorkPoint -> "google_maps"
            !effectiveAddress.isNullOrBlank() -> "manual"
            else -> null
        }
        runCatching {
            // Blank optional strings are sent as null. Salaries go through toIntOrNull, so "5k" or
            // "1.5" become null. educationLevel is always null here.
            EmployerApi.publishJob(
                context,
                language,
                jobId = employerEditingJobId.value.ifBlank { null },
                companyId = companyInfoId.value.ifBlank { null },
                companyName = companyInfoName.value.ifBlank { null },
                title = safeJobTitle,
                salaryMin = employerFormSalaryMin.value.toIntOrNull(),
                salaryMax = employerFormSalaryMax.value.toIntOrNull(),
                salaryTimeUnit = employerFormSalaryUnitId.value,
                salarySettlementUnit = employerFormSettlementId.value,
                location = effectiveLocationCode,
                educationLevel = null,
                jobPositionTags = employerFormJobTypeIds.toList(),
                addressText = effectiveAddress,
                addressSource = addressSourceForPublish,
                addressPlaceId = effectiveWorkPlaceId,
                addressLatitude = effectiveWorkLat,
                addressLongitude = effectiveWorkLng,
                requirements = employerFormRequirements.value.ifBlank { null },
                responsibilities = employerFormResponsibilities.value.ifBlank { null },
                benefits = employerFormBenefits.value.ifBlank { null },
                contactName = companyInfoContactName.value.ifBlank { null },
                contactPhone = companyInfoPhone.value.ifBlank { null },
                contactTelegram = companyInfoTelegram.value.ifBlank { null },
            )
        }.onSuccess { job ->
            employerSuccessJobTitle.value = job.title
            // A non-blank editing id means an existing job was submitted. That id is preferred
            // over the id the server returns.
            val submitJobId = employerEditingJobId.value.ifBlank { null }
            AnalyticsTracker.logEmployerJobSubmitSuccess(analytics, submitJobId ?: job.id, employerJobFormSource.value)
            // The republish event fires only for edits whose form source is "resubmit" or "edit".
            // A first-time create never logs it.
            if (submitJobId != null && (employerJobFormSource.value == "resubmit" || employerJobFormSource.value == "edit")) {
                AnalyticsTracker.logEmployerJobRepublish(analytics, submitJobId)
            }
            // Reflect the new title and publish time on the edited job in the local list.
            if (submitJobId != null) {
                // The lambda rewrites the list entry matching the submitted id, passing the status
                // state alongside the list.
                patchEmployerPostedJob(employerPostedJobs, employerPostedJobsStatus, submitJobId) {
                    it.withPublishedLabel(job, language)
                }
            }
            // The badge is refreshed before navigating to the success screen, which shows the
            // title stored above.
            refreshEmployerBadge(context, language, employerPostedJobsBadge)
            navController.navigate("post-job-success")
        }.onFailure { e ->
            AnalyticsTracker.logEmployerJobSubmitFail(analytics, employerJobFormSource.value, e.javaClass.simpleName, e.message)
            // Uses the exception message when present, otherwise the generic save-failed copy.
            context.showAppToast(e.message ?: coreCopy.genericSaveFailed)
        }
        // Runs after both branches, re-enabling submission.
        isEmployerJobSubmitting.value = false
    }

    companion object {
        /**
         * Returns a copy that keeps every field except the title and the updated label. Those two
         * come from the server's response, with updatedAt formatted for the current language.
         */
        private fun EmployerPostedJob.withPublishedLabel(
            job: EmployerPublishedJob,
            language: AppLanguage,
        ): EmployerPostedJob =
            copy(
                title = job.title,
                updatedLabel = formatPublishedAtLabel(job.updatedAt, language),
            )
    }
}

/**
 * The job's location code: the form's, else the first city the user picked on the jobs tab, else
 * the default work city.
 */
internal fun resolveEmployerJobLocationCode(
    employerFormLocationCode: MutableState<String>,
    selectedCityIds: MutableState<Set<String>>,
): String = employerFormLocationCode.value.ifBlank {
    // On a multi-city selection, "first" follows the iteration order of the stored Set.
    selectedCityIds.value.firstOrNull() ?: EmployerAddressDefaults.DEFAULT_WORK_CITY_CODE
}
