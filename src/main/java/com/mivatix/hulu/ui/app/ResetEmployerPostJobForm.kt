/*
 * Returns the employer post-job form state to its new-job defaults. Each field is a separate
 * MutableState owned by the caller, and this writes to each one in turn. Any field the form gains
 * must be added here too, or it carries its old value into the next job.
 */
package com.mivatix.hulu.ui.app

import androidx.compose.runtime.MutableState

/** Empties the post-job form for a new job: every field blank, not editing, no AI address kept. */
internal fun resetEmployerPostJobForm(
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
) {
    // Only the two Boolean flags are handled apart. Everything else is a String and is cleared to
    // "" in one pass below, including the id of the job being edited and the kept AI address and
    // location code.
    isEmployerEditingJobForm.value = false
    employerFormPreserveAiAddressPayload.value = false
    listOf(
        employerEditingJobId, employerJobFormSource, employerFormJobTypeIdsSerialized, employerFormJobTitle,
        employerFormAddress, employerFormLocationCode, employerFormOriginalAiAddress,
        employerFormOriginalAiLocationCode, employerFormWorkPlaceId, employerFormWorkLat, employerFormWorkLng,
        employerFormSalaryMin, employerFormSalaryMax, employerFormSalaryUnitId, employerFormSettlementId,
        employerFormRequirements, employerFormResponsibilities, employerFormBenefits,
    ).forEach { it.value = "" }
}
