/*
 * Maps each AppLanguage to a complete JobPostingFallbackCopy through a single exhaustive when in
 * of. No state is kept between calls, so of can be called again whenever the selected language
 * changes.
 */
package com.mivatix.hulu.ui.app

internal object JobPostingFallbacks {
    /**
     * The when has no else branch, so adding an AppLanguage value fails to compile until its copy
     * is added here. Every call builds a new instance. The MivaTix brand stays in Latin script in
     * all three languages, and only the surrounding words are translated.
     */
    fun of(language: AppLanguage): JobPostingFallbackCopy {
        // The when is returned as an expression, and no JobPostingFallbackCopy field has a default
        // value. Each branch must therefore supply all twelve texts, or the code will not compile.
        return when (language) {
            // Named arguments tie each text to its field, so reordering the constructor parameters
            // would not move a text into the wrong field.
            AppLanguage.ENGLISH -> JobPostingFallbackCopy(
                emptyDetail = "Job detail is empty",
                unknownCity = "Unknown",
                untitledJob = "Untitled Job",
                defaultEmployer = "MivaTix Employer",
                emptyDescription = "No description yet",
                defaultRecruiter = "MivaTix Recruiter",
                matchedReason = "Matched your current filters",
                negotiableSalary = "Negotiable",
                salaryPerMonth = "/month",
                salaryPerDay = "/day",
                salaryPerHour = "/hour",
                emptyRequirements = "No specific requirements yet"
            )
            // Each of the three salary suffixes keeps the leading slash used in the English set.
            AppLanguage.CHINESE -> JobPostingFallbackCopy(
                emptyDetail = "岗位详情为空",
                unknownCity = "未知",
                untitledJob = "未命名岗位",
                defaultEmployer = "MivaTix 雇主",
                emptyDescription = "暂无描述",
                defaultRecruiter = "MivaTix 招聘顾问",
                matchedReason = "与当前筛选条件匹配",
                negotiableSalary = "面议",
                salaryPerMonth = "/月",
                salaryPerDay = "/天",
                salaryPerHour = "/时",
                emptyRequirements = "暂无明确要求"
            )
            // Apart from the Latin brand name, these texts are in Khmer script. The brand follows
            // the word in the employer label but comes first in the recruiter label, unlike in
            // English.
            AppLanguage.KHMER -> JobPostingFallbackCopy(
                emptyDetail = "មិនមានព័ត៌មានលម្អិត",
                unknownCity = "មិនស្គាល់",
                untitledJob = "គ្មានឈ្មោះមុខតំណែង",
                defaultEmployer = "និយោជក MivaTix",
                emptyDescription = "បច្ចុប្បន្ន មិនទាន់មានការពិពណ៌នា",
                defaultRecruiter = "MivaTix ទីប្រឹក្សារកការងារ",
                matchedReason = "ត្រូវគ្នានឹងលក្ខខណ្ឌដែលអ្នកជ្រើសរើសបច្ចុប្បន្ន",
                negotiableSalary = "ចរចា",
                salaryPerMonth = "/ខែ",
                salaryPerDay = "/ថ្ងៃ",
                salaryPerHour = "/ម៉ោង",
                emptyRequirements = "បច្ចុប្បន្ន មិនទាន់មានតម្រូវការច្បាស់លាស់"
            )
        }
    }
}
