/*
 * Shows one job posting and its action bar. Three effects run on entry: one logs the screen, one
 * loads the posting into jobState, and one corrects the shared favorites list from the backend.
 * The states remembered per jobId feed several helpers. The contact is fetched lazily by
 * ensureContact and cached in contactState for both the Telegram and call actions.
 * phoneCarrierSheetEntries doubles as the visibility switch for the carrier sheet. The report
 * dialog's flags are read and written by submitComplaint and closeComplaintDialog, and those two
 * must agree on isComplaintSubmitting so that a report in flight cannot be closed or sent twice.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.core.feedback.FeedbackApi
import com.mivatix.hulu.core.jobs.ContactPhoneOperatorItem
import com.mivatix.hulu.core.jobs.DictionaryItemResponse
import com.mivatix.hulu.core.jobs.JdContactResponse
import com.mivatix.hulu.core.jobs.JobsApi
import com.mivatix.hulu.core.jobs.meaningfulOrNull
import com.mivatix.hulu.core.jobs.toJobPosting
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.JobPosting
import com.mivatix.hulu.ui.app.localizeSalary
import com.mivatix.hulu.ui.components.AppBackTopBar
import com.mivatix.hulu.ui.components.ComplaintDialog
import com.mivatix.hulu.ui.components.ComplaintReasonOption
import com.mivatix.hulu.ui.components.JobTypeTagRow
import com.mivatix.hulu.ui.components.PageEmptyState
import com.mivatix.hulu.ui.components.PageLoading
import com.mivatix.hulu.ui.components.PhoneCarrierCallSheet
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.ApplySystemBars
import com.mivatix.hulu.ui.theme.brandOrange
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One job: loaded by id with its favourite status, shown with its sections, and the actions save,
 * share, report, call and Telegram. The address opens the location screen.
 */
@Composable
fun JobDetailScreen(
    jobId: String,
    copy: AppCopy,
    language: AppLanguage,
    analytics: FirebaseAnalytics,
    favorites: MutableList<String>,
    jobPositionDictionary: List<DictionaryItemResponse>,
    complaintTypes: List<DictionaryItemResponse>,
    onBack: () -> Unit,
    onToggleSave: (String) -> Unit,
    onOpenLocation: (String) -> Unit,
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Every per-job state is keyed on jobId. Opening a different job resets the posting, failure
    // flag, cached contact, carrier sheet and report dialog, so nothing from the previous job
    // leaks across.
    val jobState = remember(jobId) { mutableStateOf<JobPosting?>(null) }
    val loadFailed = remember(jobId) { mutableStateOf(false) }
    val contactState = remember(jobId) { mutableStateOf<JdContactResponse?>(null) }
    val phoneCarrierSheetEntries = remember(jobId) { mutableStateOf<List<ContactPhoneOperatorItem>>(emptyList()) }
    val isComplaintVisible = remember(jobId) { mutableStateOf(false) }
    val selectedComplaintCode = remember(jobId) { mutableStateOf<String?>(null) }
    val complaintDescription = remember(jobId) { mutableStateOf("") }
    val isComplaintSubmitting = remember(jobId) { mutableStateOf(false) }
    // The code-to-label maps are rebuilt only when their dictionary or the language changes, not
    // on every recomposition.
    val tagLabels = remember(jobPositionDictionary, language) { toCodeLabelMap(jobPositionDictionary, language) }
    val complaintOptions = remember(complaintTypes, language) {
        toCodeLabelMap(complaintTypes, language).map { (code, label) -> ComplaintReasonOption(code, label) }
    }

    LaunchedEffect(language.code) {
        AnalyticsTracker.logScreen(analytics, "job_detail", language.code, AppConfig.current.environment.rawValue)
    }
    // Keyed on language as well as jobId, so a language switch refetches the posting in the new
    // language while the old one stays on screen.
    LaunchedEffect(jobId, language) {
        try {
            jobState.value = JobsApi.getJdDetail(context, language, jobId).toJobPosting(language)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The failure state is raised only when nothing has loaded yet. If a reload fails
            // after a job is already shown, for example after a language change, the old job stays
            // visible and only the toast reports the error.
            loadFailed.value = jobState.value == null
            showAppToast(context, error.message ?: copy.detailLoadFailed)
        }
    }
    // The backend's status corrects the root's saved list, which holds only the first page of saves.
    LaunchedEffect(jobId) {
        // Keyed on jobId alone, so the status is checked once per job. On failure the favorites
        // list is left as it was, and the add is skipped when the id is already present, so no
        // duplicate enters the list.
        runCatching { JobsApi.getJdFavoriteStatus(context, language, jobId) }.onSuccess { status ->
            if (!status.isFavorited) favorites.remove(jobId) else if (jobId !in favorites) favorites.add(jobId)
        }
    }

    ApplySystemBars(statusBarColor = colors.backgroundPrimary, darkStatusBarIcons = !colors.isDark)

    Column(modifier = Modifier.fillMaxSize().background(colors.backgroundGrouped)) {
        AppBackTopBar(title = "", onBack = onBack)
        // jobState holds the posting as loaded. The tag remap runs on each recomposition, so new
        // tag labels from a dictionary or language change are applied without refetching.
        val job = jobState.value?.let { remapJobTags(tagLabels, it) }
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The branch order matters: a loaded job always wins over the failure flag, and the
            // loading placeholder shows only while neither is set.
            when {
                job != null -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    DetailCard {
                        Text(text = job.title, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text(
                            text = localizeSalary(job.salary, language),
                            color = brandOrange,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        if (job.jobTypeCodes.isNotEmpty()) JobTypeTagRow(job.jobTypeCodes)
                        Text(
                            text = "${copy.detailPublishedPrefix} ${job.publishedLabel}",
                            color = colors.textTertiary,
                            fontSize = 12.sp,
                        )
                        // The number line appears only when the posting has one. A tap copies the
                        // bare number rather than the formatted label around it.
                        job.jobNo?.let { jobNo ->
                            Text(
                                text = copy.detailJobIdFormat.format(jobNo),
                                modifier = Modifier.clickable {
                                    clipboard.setText(AnnotatedString(jobNo))
                                    showAppToast(context, copy.detailJobIdCopied)
                                },
                                color = colors.textTertiary,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    DetailCard {
                        Text(text = job.company, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(text = job.recruiterName, color = colors.textSecondary, fontSize = 13.sp)
                    }
                    // The job goes to the location screen through its memory, so that screen need not load it again.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(colors.surface)
                            .clickable {
                                JobLocationScreenMemory.cachedJob = job
                                JobLocationScreenMemory.lastJobId = job.id
                                onOpenLocation(job.id)
                            }
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.Place, contentDescription = null, modifier = Modifier.size(20.dp), tint = brandOrange)
                        Spacer(Modifier.width(8.dp))
                        // When the address is blank, the coarser location text is shown instead.
                        Text(
                            text = job.address.ifBlank { job.location },
                            modifier = Modifier.weight(1f),
                            color = colors.textPrimary,
                            fontSize = 14.sp,
                        )
                        Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.textQuaternary)
                    }
                    if (job.description.isNotBlank()) {
                        DetailCard {
                            DetailSectionTitle(copy.descriptionTitle)
                            Text(text = job.description, color = colors.textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
                        }
                    }
                    DetailListSection(copy.responsibilitiesTitle, job.responsibilities)
                    DetailListSection(copy.requirementTitle, job.requirements)
                    DetailListSection(copy.benefitsTitle, job.benefits)
                }
                loadFailed.value -> PageEmptyState(message = copy.detailLoadFailed)
                else -> PageLoading(message = copy.pickerLoading)
            }
        }
        // The action bar is composed only once a job is loaded, so every action below can rely on
        // a non-null job.
        if (job != null) {
            // Saved status is read from the shared favorites list, which the favorite-status
            // effect above may already have corrected.
            val isSaved = job.id in favorites
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.surface)
                    .navigationBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DetailAction(
                    icon = if (isSaved) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                    label = if (isSaved) copy.savedAction else copy.saveAction,
                    tint = if (isSaved) brandOrange else colors.textSecondary,
                    onClick = ToggleSaveClick(onToggleSave, job),
                )
                DetailAction(Icons.Outlined.Share, copy.shareAction, colors.textSecondary, ShareJobAction(context, copy, jobState))
                DetailAction(
                    icon = Icons.Outlined.WarningAmber,
                    label = copy.complaintAction,
                    tint = colors.textSecondary,
                    onClick = { isComplaintVisible.value = true },
                )
                Spacer(Modifier.weight(1f))
                DetailButton(
                    icon = Icons.AutoMirrored.Outlined.Send,
                    label = copy.telegramAction,
                    background = colors.warmSurface,
                    content = brandOrange,
                    onClick = {
                        scope.launch {
                            // A contact that is already loaded supplies the Telegram handle ahead
                            // of the posting's own. Before any contact is fetched, the posting's
                            // handle is used.
                            openTelegramContact(
                                resolvedTelegram = (contactState.value?.contactTelegram ?: job.telegramUsername).meaningfulOrNull(),
                                context = context,
                                copy = copy,
                                analytics = analytics,
                                jobId = job.id,
                                contactState = contactState,
                                language = language,
                            )
                        }
                    },
                )
                DetailButton(
                    icon = Icons.Outlined.Phone,
                    label = copy.callAction,
                    background = brandOrange,
                    content = Color.White,
                    onClick = {
                        scope.launch {
                            // The carrier sheet below opens as soon as phoneCarrierSheetEntries
                            // becomes non-empty. Passing that state here lets this call bring up
                            // the carrier choice.
                            openPhoneContact(context, copy, analytics, job.id, contactState, language, jobState, phoneCarrierSheetEntries)
                        }
                    },
                )
            }
        }
    }

    // The dialog exists only while it is visible. Its dismiss path goes through the close action,
    // and closeComplaintDialog ignores a close while a report is submitting.
    if (isComplaintVisible.value) {
        val onClose = CloseComplaintDialogAction(isComplaintSubmitting, isComplaintVisible, selectedComplaintCode, complaintDescription)
        ComplaintDialog(
            copy = copy,
            options = complaintOptions,
            selectedCode = selectedComplaintCode.value,
            description = complaintDescription.value,
            isSubmitting = isComplaintSubmitting.value,
            onSelect = { selectedComplaintCode.value = it },
            onDescriptionChange = { complaintDescription.value = it },
            onDismiss = onClose,
            onSubmit = SubmitComplaintAction(
                jobId = jobId,
                complaintOptions = complaintOptions,
                coroutineScope = scope,
                selectedComplaintCode = selectedComplaintCode,
                isComplaintSubmitting = isComplaintSubmitting,
                complaintDescription = complaintDescription,
                context = context,
                language = language,
                copy = copy,
                isComplaintVisible = isComplaintVisible,
            ),
        )
    }

    // A non-empty entry list is what shows the sheet. Both dismiss and dial clear the list, which
    // removes the sheet. ACTION_DIAL only fills in the dialer and places no call, and runCatching
    // absorbs the failure when no app can take the intent.
    if (phoneCarrierSheetEntries.value.isNotEmpty()) {
        PhoneCarrierCallSheet(
            entries = phoneCarrierSheetEntries.value,
            copy = copy,
            onDismiss = { phoneCarrierSheetEntries.value = emptyList() },
            onDial = { phone ->
                phoneCarrierSheetEntries.value = emptyList()
                AnalyticsTracker.logCallPhoneConfirm(analytics, jobId)
                runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
            },
        )
    }
}

@Composable
private fun DetailCard(content: @Composable ColumnScope.() -> Unit) {
    // Shared card look for every detail section: full width, 16dp rounded surface, and 8dp between
    // children.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(AppTheme.colors.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun DetailSectionTitle(title: String) {
    Text(text = title, color = AppTheme.colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/** A titled list of lines; an empty list shows nothing. */
@Composable
private fun DetailListSection(title: String, lines: List<String>) {
    if (lines.isEmpty()) return
    DetailCard {
        DetailSectionTitle(title)
        lines.forEach { line ->
            Text(text = line, color = AppTheme.colors.textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}

/** An icon over its label, for the save, share and report actions. */
@Composable
private fun DetailAction(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.height(2.dp))
        Text(text = label, color = tint, fontSize = 11.sp)
    }
}

/** A filled pill for the call and Telegram actions. */
@Composable
private fun DetailButton(icon: ImageVector, label: String, background: Color, content: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = content)
        Spacer(Modifier.width(6.dp))
        Text(text = label, color = content, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Offers the job's title and share link to the apps that can send text. */
internal fun shareJob(context: Context, copy: AppCopy, job: MutableState<JobPosting?>) {
    // Without a loaded posting, sharing does nothing.
    val posting = job.value ?: return
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, posting.title)
        // listOfNotNull drops a missing link. A posting titled "Cook" with no link shares just
        // "Cook", and with a link it shares "Cook" and the link on two lines.
        putExtra(Intent.EXTRA_TEXT, listOfNotNull(posting.title, posting.shareLink).joinToString("\n"))
    }
    context.startActivity(Intent.createChooser(send, copy.shareAction))
}

/**
 * Sends the report when a listed reason is picked and none is on its way; the dialog closes once the
 * backend takes it and stays open on a failure.
 */
@Suppress("LongParameterList")
internal fun submitComplaint(
    jobId: String,
    complaintOptions: List<ComplaintReasonOption>,
    coroutineScope: CoroutineScope,
    selectedComplaintCode: MutableState<String?>,
    isComplaintSubmitting: MutableState<Boolean>,
    complaintDescription: MutableState<String>,
    context: Context,
    language: AppLanguage,
    copy: AppCopy,
    isComplaintVisible: MutableState<Boolean>,
) {
    // The selected code must still be among the current options. A code left over from an options
    // list that has since changed, or no selection at all, returns here without sending anything.
    val code = selectedComplaintCode.value?.takeIf { selected -> complaintOptions.any { it.code == selected } } ?: return
    // This guard stops a second tap from sending a duplicate report while the first is in flight.
    if (isComplaintSubmitting.value) return
    isComplaintSubmitting.value = true
    coroutineScope.launch {
        try {
            FeedbackApi.submitJdComplaint(context, language, jobId, code, complaintDescription.value.trim())
            // The flag is cleared before closeComplaintDialog is called, because that function
            // returns early while isComplaintSubmitting is true. Without this line, a successful
            // report would leave the dialog open.
            isComplaintSubmitting.value = false
            showAppToast(context, copy.feedbackSuccess)
            closeComplaintDialog(isComplaintSubmitting, isComplaintVisible, selectedComplaintCode, complaintDescription)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // On failure, the dialog, the chosen reason and the typed text all stay, so the user
            // can send again.
            showAppToast(context, error.message ?: copy.feedbackSubmitFailed)
        } finally {
            // finally also runs on cancellation, so the submit flag cannot remain stuck at true
            // and block both closing and resending.
            isComplaintSubmitting.value = false
        }
    }
}

/** Hides the report dialog and clears its reason and text, unless a report is on its way. */
internal fun closeComplaintDialog(
    isComplaintSubmitting: MutableState<Boolean>,
    isComplaintVisible: MutableState<Boolean>,
    selectedComplaintCode: MutableState<String?>,
    complaintDescription: MutableState<String>,
) {
    // A dismiss during submission is ignored, so the dialog and its inputs remain until the
    // request finishes.
    if (isComplaintSubmitting.value) return
    isComplaintVisible.value = false
    selectedComplaintCode.value = null
    complaintDescription.value = ""
}

/** The job's contact, loaded once and kept in [contactState]; null (with a toast) when it can't be had. */
internal suspend fun ensureContact(
    contactState: MutableState<JdContactResponse?>,
    context: Context,
    language: AppLanguage,
    jobId: String,
    copy: AppCopy,
): JdContactResponse? {
    // Once a contact is cached, it is returned without a request. A failed load is not cached, so
    // the next tap tries the network again.
    contactState.value?.let { return it }
    return try {
        JobsApi.getJdContact(context, language, jobId).also { contactState.value = it }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Unlike the detail load, this toast always shows the fixed copy text, not the error's
        // message.
        showAppToast(context, copy.detailContactLoadFailed)
        null
    }
}

/**
 * The numbers to offer: the contact's operator entries, else its phone, else the job's, each number
 * once.
 */
internal fun buildContactPhoneEntries(contact: JdContactResponse?, job: JobPosting?): List<ContactPhoneOperatorItem> {
    // Operator entries with blank numbers are dropped first. Only when none remain does the
    // function fall back to a single entry with a null first field, taking the contact's phone, or
    // the job's phone when the contact has none. With neither, the list is empty.
    val entries = contact?.contactPhoneOperatorItems.orEmpty().filter { it.phoneNumber.isNotBlank() }.ifEmpty {
        listOfNotNull((contact?.contactPhone.meaningfulOrNull() ?: job?.phoneNumber.meaningfulOrNull())?.let { ContactPhoneOperatorItem(null, it) })
    }
    // Numbers are compared after trimming, and the first occurrence wins. Entries "0911 " and
    // "0911" collapse into one, which keeps the first entry's own untrimmed number.
    return entries.distinctBy { it.phoneNumber.trim() }
}
