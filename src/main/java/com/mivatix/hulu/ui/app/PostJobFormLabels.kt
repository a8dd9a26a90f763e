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

/** One choice of the salary unit or settlement lists: [id] is the value sent, [label] the text shown. */
data class PostJobFormPickerOption(
    val id: String,
    val label: String,
)

/** The form's labels in [language]; the same instance on every call. */
fun postJobFormLabels(language: AppLanguage): PostJobFormLabels = when (language) {
    AppLanguage.ENGLISH -> englishPostJobFormLabels
    AppLanguage.CHINESE -> chinesePostJobFormLabels
    AppLanguage.KHMER -> khmerPostJobFormLabels
}

private val englishPostJobFormLabels = PostJobFormLabels(
    basicInfoSectionTitle = "Basic info",
    salarySectionTitle = "Salary",
    requirementSectionTitle = "Job details",
    labelAddress = "Work address",
    addressPlaceholder = "Choose the work address",
    addressHintLong = "Pick the place on the map or search for it, so job seekers can see where they will work.",
    labelTitle = "Job title",
    titlePlaceholder = "e.g. Cashier, Chinese chef",
    labelSalaryRange = "Salary range",
    salaryCurrency = "$",
    salaryMinPlaceholder = "Min",
    salaryMaxPlaceholder = "Max",
    labelSalaryUnit = "Salary unit",
    labelSettlement = "Pay period",
    labelRequirements = "Requirements",
    labelResponsibilities = "Responsibilities",
    labelBenefits = "Benefits",
    requirementsPlaceholder = "Experience, languages, skills...",
    responsibilitiesPlaceholder = "What the job involves day to day",
    benefitsPlaceholder = "Meals, accommodation, bonuses...",
    btnSubmit = "Publish",
    salaryDiscuss = "Negotiable",
    errAddress = "Please choose the work address",
    errTitle = "Please enter the job title",
    errSalaryRange = "The minimum salary can't be above the maximum",
    pickSalaryMinFirst = "Please enter the minimum salary first",
    salaryUnits = listOf(
        PostJobFormPickerOption("month", "Per month"),
        PostJobFormPickerOption("day", "Per day"),
        PostJobFormPickerOption("hour", "Per hour"),
    ),
    settlements = listOf(
        PostJobFormPickerOption("monthly", "Paid monthly"),
        PostJobFormPickerOption("weekly", "Paid weekly"),
        PostJobFormPickerOption("daily", "Paid daily"),
    ),
)

private val chinesePostJobFormLabels = PostJobFormLabels(
    basicInfoSectionTitle = "基本信息",
    salarySectionTitle = "薪资待遇",
    requirementSectionTitle = "职位详情",
    labelAddress = "工作地址",
    addressPlaceholder = "请选择工作地址",
    addressHintLong = "在地图上选择或搜索工作地点，求职者可以看到上班的位置。",
    labelTitle = "职位名称",
    titlePlaceholder = "例如：收银员、中餐厨师",
    labelSalaryRange = "薪资范围",
    salaryCurrency = "$",
    salaryMinPlaceholder = "最低",
    salaryMaxPlaceholder = "最高",
    labelSalaryUnit = "薪资单位",
    labelSettlement = "结算方式",
    labelRequirements = "任职要求",
    labelResponsibilities = "岗位职责",
    labelBenefits = "福利待遇",
    requirementsPlaceholder = "经验、语言、技能等",
    responsibilitiesPlaceholder = "日常工作内容",
    benefitsPlaceholder = "包吃住、奖金等",
    btnSubmit = "发布",
    salaryDiscuss = "面议",
    errAddress = "请选择工作地址",
    errTitle = "请填写职位名称",
    errSalaryRange = "最低薪资不能高于最高薪资",
    pickSalaryMinFirst = "请先填写最低薪资",
    salaryUnits = listOf(
        PostJobFormPickerOption("month", "月"),
        PostJobFormPickerOption("day", "天"),
        PostJobFormPickerOption("hour", "小时"),
    ),
    settlements = listOf(
        PostJobFormPickerOption("monthly", "月结"),
        PostJobFormPickerOption("weekly", "周结"),
        PostJobFormPickerOption("daily", "日结"),
    ),
)

private val khmerPostJobFormLabels = PostJobFormLabels(
    basicInfoSectionTitle = "ព័ត៌មានមូលដ្ឋាន",
    salarySectionTitle = "ប្រាក់ខែ",
    requirementSectionTitle = "ព័ត៌មានលម្អិតការងារ",
    labelAddress = "អាសយដ្ឋានធ្វើការ",
    addressPlaceholder = "ជ្រើសរើសអាសយដ្ឋានធ្វើការ",
    addressHintLong = "ជ្រើសរើស ឬស្វែងរកទីតាំងនៅលើផែនទី ដើម្បីឱ្យអ្នករកការងារឃើញកន្លែងធ្វើការ។",
    labelTitle = "ឈ្មោះមុខតំណែង",
    titlePlaceholder = "ឧ. អ្នកគិតលុយ ចុងភៅចិន",
    labelSalaryRange = "ចន្លោះប្រាក់ខែ",
    salaryCurrency = "$",
    salaryMinPlaceholder = "អប្បបរមា",
    salaryMaxPlaceholder = "អតិបរមា",
    labelSalaryUnit = "ឯកតាប្រាក់ខែ",
    labelSettlement = "ការទូទាត់",
    labelRequirements = "លក្ខខណ្ឌតម្រូវ",
    labelResponsibilities = "ភារកិច្ច",
    labelBenefits = "អត្ថប្រយោជន៍",
    requirementsPlaceholder = "បទពិសោធន៍ ភាសា ជំនាញ...",
    responsibilitiesPlaceholder = "ការងារប្រចាំថ្ងៃ",
    benefitsPlaceholder = "អាហារ កន្លែងស្នាក់នៅ ប្រាក់រង្វាន់...",
    btnSubmit = "ប្រកាស",
    salaryDiscuss = "អាចចរចាបាន",
    errAddress = "សូមជ្រើសរើសអាសយដ្ឋានធ្វើការ",
    errTitle = "សូមបញ្ចូលឈ្មោះមុខតំណែង",
    errSalaryRange = "ប្រាក់ខែអប្បបរមាមិនអាចខ្ពស់ជាងអតិបរមាបានទេ",
    pickSalaryMinFirst = "សូមបញ្ចូលប្រាក់ខែអប្បបរមាជាមុនសិន",
    salaryUnits = listOf(
        PostJobFormPickerOption("month", "ក្នុងមួយខែ"),
        PostJobFormPickerOption("day", "ក្នុងមួយថ្ងៃ"),
        PostJobFormPickerOption("hour", "ក្នុងមួយម៉ោង"),
    ),
    settlements = listOf(
        PostJobFormPickerOption("monthly", "បើកប្រាក់ប្រចាំខែ"),
        PostJobFormPickerOption("weekly", "បើកប្រាក់ប្រចាំសប្តាហ៍"),
        PostJobFormPickerOption("daily", "បើកប្រាក់ប្រចាំថ្ងៃ"),
    ),
)
