package com.mivatix.hulu.ui.app

/**
 * 发布招聘表单的文案标签。
 */
data class PostJobFormLabels(
    val basicInfoSectionTitle: String,
    val salarySectionTitle: String,
    val requirementSectionTitle: String,
    val labelAddress: String,
    val addressPlaceholder: String,
    val addressHintLong: String,
    val labelTitle: String,
    val titlePlaceholder: String,
    val labelSalaryRange: String,
    val salaryCurrency: String,
    val salaryMinPlaceholder: String,
    val salaryMaxPlaceholder: String,
    val labelSalaryUnit: String,
    val labelSettlement: String,
    val labelRequirements: String,
    val labelResponsibilities: String,
    val labelBenefits: String,
    val requirementsPlaceholder: String,
    val responsibilitiesPlaceholder: String,
    val benefitsPlaceholder: String,
    val btnSubmit: String,
    val salaryDiscuss: String,
    val errAddress: String,
    val errTitle: String,
    val errSalaryRange: String,
    val pickSalaryMinFirst: String,
    val salaryUnits: List<PostJobFormPickerOption>,
    val settlements: List<PostJobFormPickerOption>,
)
