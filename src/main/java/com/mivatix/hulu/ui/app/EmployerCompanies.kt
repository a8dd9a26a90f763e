/*
 * Keeps the employer's company list and the editable company-info fields in step with the server
 * and with local saves. refreshEmployerCompanies fetches the list, replaces the contents of the
 * shared SnapshotStateList, and then copies the first company into the separate field states
 * through applyCompanyDraft. upsertEmployerCompany patches that same list after one company
 * changes. The caller owns every state passed in. The checking flag brackets each fetch and is
 * cleared on every exit path.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mivatix.hulu.core.employer.EmployerApi
import com.mivatix.hulu.core.employer.EmployerCompanyDraft
import kotlin.coroutines.cancellation.CancellationException

/**
 * Loads the signed-in employer's companies and puts the first one (a blank draft when there is
 * none) into the company-info states.
 */
internal suspend fun refreshEmployerCompanies(
    isCheckingEmployerCompanies: MutableState<Boolean>,
    context: Context,
    language: AppLanguage,
    employerCompanies: SnapshotStateList<EmployerCompanyDraft>,
    hasEmployerCompaniesLoaded: MutableState<Boolean>,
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
    // The flag is raised before the request and lowered in finally, so it also drops on failure or
    // cancellation.
    isCheckingEmployerCompanies.value = true
    try {
        val companies = EmployerApi.listMyCompanies(context, language).list
        // The list is cleared and refilled in place rather than replaced, so anything holding this
        // list sees the new content. This only runs after a successful reply, so a failed fetch
        // keeps the old entries.
        employerCompanies.clear()
        employerCompanies.addAll(companies)
        // The loaded flag is set only here, on success, and before the fields are filled.
        hasEmployerCompaniesLoaded.value = true
        // An empty reply still overwrites the fields, using a default draft, so values shown for
        // an earlier company do not linger.
        applyCompanyDraft(
            draft = companies.firstOrNull() ?: EmployerCompanyDraft(),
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
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine really stops; otherwise the generic catch
        // below would swallow it.
        throw e
    } catch (e: Exception) {
        // Not marked loaded: the next post-job entry asks again.
    } finally {
        isCheckingEmployerCompanies.value = false
    }
}

/** Fills the company-info states from [draft]; missing values become "" (the logo null). */
internal fun applyCompanyDraft(
    draft: EmployerCompanyDraft,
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
    // A draft without an id becomes "", which is how an unsaved company shows in the id field.
    companyInfoId.value = draft.id.orEmpty()
    companyInfoName.value = draft.fullName
    companyInfoContactName.value = draft.contactName
    companyInfoPhone.value = draft.contactPhone
    companyInfoTelegram.value = draft.telegramUsername
    companyInfoIntro.value = draft.description
    companyInfoScale.value = draft.scale
    companyInfoLocationCode.value = draft.location
    companyLogoRemoteUrl.value = draft.logoUrl
    companyInfoAddressLine.value = draft.addressText
    companyInfoPlaceId.value = draft.addressPlaceId.orEmpty()
    // Coordinates are kept as text for the form: a latitude of 9.03 becomes "9.03" and a null
    // becomes "".
    companyInfoLat.value = draft.addressLatitude?.toString().orEmpty()
    companyInfoLng.value = draft.addressLongitude?.toString().orEmpty()
}

/** Replaces the company with the same id, or puts a new one first, where the post-job entry looks. */
internal fun SnapshotStateList<EmployerCompanyDraft>.upsertEmployerCompany(draft: EmployerCompanyDraft) {
    // A null id never matches, so drafts without ids are always added as new entries. For example,
    // upserting an id-less draft into [A(id "1"), B(id null)] inserts it at index 0 instead of
    // replacing B.
    val index = indexOfFirst { it.id != null && it.id == draft.id }
    // A match keeps its position; an unknown company goes to index 0, so the newest company leads
    // the list.
    if (index >= 0) set(index, draft) else add(0, draft)
}
