package com.mivatix.hulu.ui.app

import androidx.compose.runtime.MutableState
import com.mivatix.hulu.core.jobs.JobLocationLabelCache

internal fun fillEmployerFormAddressFromCompanyIfEmpty(
    isEmployerEditingJobForm: MutableState<Boolean>, employerFormAddress: MutableState<String>, companyInfoLocationCode: MutableState<String>,
    companyInfoAddressLine: MutableState<String>, language: AppLanguage, employerFormLocationCode: MutableState<String>,
    employerFormPreserveAiAddressPayload: MutableState<Boolean>, companyInfoPlaceId: MutableState<String>, employerFormWorkPlaceId: MutableState<String>,
    companyInfoLat: MutableState<String>, employerFormWorkLat: MutableState<String>, companyInfoLng: MutableState<String>,
    employerFormWorkLng: MutableState<String>,
) {
    // Fills only a new job (not one being edited) and only into an empty address. It never replaces one.
    if (isEmployerEditingJobForm.value || employerFormAddress.value.isNotBlank()) return
    val code = companyInfoLocationCode.value
    if (code.isBlank()) return
    val placeId = companyInfoPlaceId.value
    val lat = companyInfoLat.value
    val lng = companyInfoLng.value
    val raw = companyInfoAddressLine.value
    employerFormAddress.value =
        formatAddressLabelForCode(
            code,
            language,
            raw.ifBlank { employerFormAddress.value }.trim().ifEmpty { null },
        )
    employerFormLocationCode.value = code
    // The address now comes from the company profile, not the AI.
    employerFormPreserveAiAddressPayload.value = false
    // Place and coordinates are copied with the code so all of them describe the same location.
    employerFormWorkPlaceId.value = placeId
    employerFormWorkLat.value = lat
    employerFormWorkLng.value = lng
}

/** The address line for [code]: [rawAddress] when there is one, else the code's place names, else the code. */
internal fun formatAddressLabelForCode(code: String, language: AppLanguage, rawAddress: String?): String =
    rawAddress?.takeIf { it.isNotBlank() } ?: JobLocationLabelCache.resolveLabel(code, language) ?: code
