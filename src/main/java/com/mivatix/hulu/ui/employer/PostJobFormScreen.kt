/*
 * Renders the job form from values and callbacks that the caller owns, so the screen itself keeps
 * only which picker sheet is open. Text edits go straight to their change callbacks, and the
 * salary fields are stripped to digits on the way. Job types, the salary unit and the settlement
 * are chosen in sheets, which send the picked ids back through their callbacks. The submit button
 * runs postJobFormError over the current values and either shows its message as a toast or calls
 * onSubmit. Opening the form logs one analytics event tagged with formSource.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.EmployerStrings
import com.mivatix.hulu.ui.app.PickerNode
import com.mivatix.hulu.ui.app.PostJobFormLabels
import com.mivatix.hulu.ui.app.PostJobFormPickerOption
import com.mivatix.hulu.ui.components.AppModalSheet
import com.mivatix.hulu.ui.components.AppSheetHeader
import com.mivatix.hulu.ui.components.JobTypePickerSheet
import com.mivatix.hulu.ui.components.resolvePickerNodeLabels
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.theme.AppTheme

/**
 * The job form (route post-job-form), for a new job or one being edited ([isEditing]): title, job
 * types, the work address (picked on its own screen through [onPickAddress]), salary range, unit and
 * settlement, and the job's texts. [onSubmit] runs only once the form passes its checks.
 */
@Composable
fun PostJobFormScreen(
    es: EmployerStrings,
    labels: PostJobFormLabels,
    copy: AppCopy,
    analytics: FirebaseAnalytics,
    isEditing: Boolean,
    formSource: String,
    title: String,
    jobTypeIds: Set<String>,
    jobTypeTree: List<PickerNode>,
    isJobTypeLoading: Boolean,
    address: String,
    salaryMin: String,
    salaryMax: String,
    salaryUnitId: String,
    settlementId: String,
    requirements: String,
    responsibilities: String,
    benefits: String,
    isSubmitting: Boolean,
    onTitleChange: (String) -> Unit,
    onJobTypesChange: (Set<String>) -> Unit,
    onPickAddress: () -> Unit,
    onSalaryMinChange: (String) -> Unit,
    onSalaryMaxChange: (String) -> Unit,
    onSalaryUnitChange: (String) -> Unit,
    onSettlementChange: (String) -> Unit,
    onRequirementsChange: (String) -> Unit,
    onResponsibilitiesChange: (String) -> Unit,
    onBenefitsChange: (String) -> Unit,
    onBack: () -> Unit,
    onSubmit: () -> Unit,
) {
    EmployerFlowSystemBars()
    val colors = AppTheme.colors
    val context = LocalContext.current
    // Local UI state only: whether the job-type sheet is shown, and which option list is open. A
    // null optionSheet means no list is open.
    var showJobTypeSheet by remember { mutableStateOf(false) }
    var optionSheet by remember { mutableStateOf<PostJobOptionSheet?>(null) }
    // Keyed on Unit, so the event is logged once each time the form enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        AnalyticsTracker.logEmployerJobFormOpen(analytics, formSource)
    }
    // When no labels resolve, the joined text is empty and PostJobPickField shows the placeholder
    // instead.
    val jobTypeLabel = resolvePickerNodeLabels(jobTypeTree, jobTypeIds).joinToString(", ")
    // An id that matches no option gives an empty label, so the field falls back to its
    // placeholder. The settlement below works the same way.
    val unitLabel = labels.salaryUnits.firstOrNull { it.id == salaryUnitId }?.label.orEmpty()
    val settlementLabel = labels.settlements.firstOrNull { it.id == settlementId }?.label.orEmpty()
    // Wraps a change callback so that only digit characters reach it. For example, typing or
    // pasting "1,2a3" sends "123", and "-5" sends "5", so a salary can never carry a sign or a
    // separator.
    val digits: ((String) -> Unit) -> (String) -> Unit = { onChange -> { onChange(it.filter(Char::isDigit)) } }

    EmployerFlowScaffold(
        title = if (isEditing) es.editJobTitle else es.fabNewJob,
        onBack = onBack,
        bottomBar = {
            EmployerFlowBottomBar(
                text = labels.btnSubmit,
                onClick = {
                    val error = postJobFormError(labels, title, address, salaryMin, salaryMax)
                    if (error != null) context.showAppToast(error) else onSubmit()
                },
                busy = isSubmitting,
            )
        },
        spacing = 12.dp,
    ) {
        PostJobSectionTitle(labels.basicInfoSectionTitle)
        PostJobPickField(labels.labelAddress, address, labels.addressPlaceholder, onPickAddress)
        Text(labels.addressHintLong, color = colors.employerPmFieldPlaceholder(), fontSize = 12.sp)
        PostJobTextField(labels.labelTitle, title, labels.titlePlaceholder, onTitleChange)
        // The job-type field has no value of its own to edit. Tapping it only opens the sheet,
        // which is drawn after the scaffold.
        PostJobPickField(es.formJobType, jobTypeLabel, es.formJobTypePlaceholder) { showJobTypeSheet = true }

        PostJobSectionTitle(labels.salarySectionTitle)
        Text(labels.labelSalaryRange, color = colors.employerPmSecondaryLabel(), fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(labels.salaryCurrency, color = colors.textPrimary, fontSize = 15.sp)
            PostJobTextField(null, salaryMin, labels.salaryMinPlaceholder, digits(onSalaryMinChange), Modifier.weight(1f), KeyboardType.Number)
            Text("-", color = colors.textPrimary)
            PostJobTextField(null, salaryMax, labels.salaryMaxPlaceholder, digits(onSalaryMaxChange), Modifier.weight(1f), KeyboardType.Number)
        }
        // The hint appears while either bound is empty, which the checks allow as long as the
        // maximum is not given alone.
        if (salaryMin.isBlank() || salaryMax.isBlank()) {
            Text(labels.salaryDiscuss, color = colors.employerPmFieldPlaceholder(), fontSize = 12.sp)
        }
        // The label doubles as the placeholder. The sheet gets the id selected when it opens, and
        // onSalaryUnitChange is used as its pick callback.
        PostJobPickField(labels.labelSalaryUnit, unitLabel, labels.labelSalaryUnit) {
            optionSheet = PostJobOptionSheet(labels.labelSalaryUnit, labels.salaryUnits, salaryUnitId, onSalaryUnitChange)
        }
        PostJobPickField(labels.labelSettlement, settlementLabel, labels.labelSettlement) {
            optionSheet = PostJobOptionSheet(labels.labelSettlement, labels.settlements, settlementId, onSettlementChange)
        }

        PostJobSectionTitle(labels.requirementSectionTitle)
        PostJobTextField(labels.labelRequirements, requirements, labels.requirementsPlaceholder, onRequirementsChange, singleLine = false)
        PostJobTextField(labels.labelResponsibilities, responsibilities, labels.responsibilitiesPlaceholder, onResponsibilitiesChange, singleLine = false)
        PostJobTextField(labels.labelBenefits, benefits, labels.benefitsPlaceholder, onBenefitsChange, singleLine = false)
    }

    // Saving passes the whole selected set to onJobTypesChange and then closes the sheet.
    // Dismissing closes it and leaves the ids unchanged.
    if (showJobTypeSheet) {
        JobTypePickerSheet(
            copy = copy,
            nodes = jobTypeTree,
            selectedIds = jobTypeIds,
            isLoading = isJobTypeLoading,
            onDismiss = { showJobTypeSheet = false },
            onSave = {
                onJobTypesChange(it)
                showJobTypeSheet = false
            },
        )
    }
    // The picker works with labels, so a picked label is mapped back to its option's id. With
    // duplicate labels the first option wins.
    optionSheet?.let { sheet ->
        val dismiss = { optionSheet = null }
        val optionLabels = sheet.options.map { it.label }
        val row = StringListPickerItem(
            items = optionLabels,
            onPick = { label -> sheet.options.firstOrNull { it.label == label }?.let { sheet.onPick(it.id) } },
            onDismiss = dismiss,
            colors = colors,
            selectedOption = sheet.options.firstOrNull { it.id == sheet.selectedId }?.label.orEmpty(),
        )
        // One dismiss lambda serves the sheet, its close button and the row builder, so every way
        // out clears optionSheet.
        AppModalSheet(onDismiss = dismiss, maxHeight = 420.dp) {
            AppSheetHeader(title = sheet.title, onClose = dismiss)
            LazyColumn(modifier = Modifier.padding(bottom = 16.dp)) {
                // Rows are addressed by index into optionLabels, the same list handed to
                // StringListPickerItem.
                items(optionLabels.size) { index -> row(this, index) }
            }
        }
    }
}

/** The first check the form fails, as its message; null when it may be published. */
private fun postJobFormError(
    labels: PostJobFormLabels,
    title: String,
    address: String,
    salaryMin: String,
    salaryMax: String,
): String? {
    // A digit string too large for Int parses as null, just like an empty field.
    val min = salaryMin.toIntOrNull()
    val max = salaryMax.toIntOrNull()
    // The checks go in order: title, address, then salary. For example, min "5000" with max "3000"
    // gives errSalaryRange. An empty min with max "3000" gives pickSalaryMinFirst. Min "5000" with
    // an empty max passes.
    return when {
        title.isBlank() -> labels.errTitle
        address.isBlank() -> labels.errAddress
        min == null && max != null -> labels.pickSalaryMinFirst
        min != null && max != null && min > max -> labels.errSalaryRange
        else -> null
    }
}

/** The list sheet open for the salary unit or the settlement. */
private class PostJobOptionSheet(
    val title: String,
    val options: List<PostJobFormPickerOption>,
    val selectedId: String,
    val onPick: (String) -> Unit,
)

/**
 * A bold heading with a small top gap that opens each group of fields.
 */
@Composable
private fun PostJobSectionTitle(text: String) {
    Text(text, color = AppTheme.colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
}

/**
 * A label with a tappable row beneath it. A blank value shows the placeholder in muted style, and
 * a tap runs onClick.
 */
@Composable
private fun PostJobPickField(label: String, value: String, placeholder: String, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Text(label, color = colors.employerPmSecondaryLabel(), fontSize = 13.sp)
    EmployerPickRow(text = value.ifBlank { placeholder }, muted = value.isBlank(), onClick = onClick) {
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = colors.textTertiary)
    }
}

/**
 * A rounded outlined field. Single-line fields keep one line, and multi-line fields start at three
 * lines.
 */
@Composable
private fun PostJobTextField(
    label: String?,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label?.let { { Text(it) } },
        placeholder = { Text(placeholder, color = AppTheme.colors.employerPmFieldPlaceholder()) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(12.dp),
    )
}
