package com.mivatix.hulu.ui.app

/**
 * All message copy is held in code per language, so changing any wording means changing this file.
 */
object CoreFallbacks {
    /**
     * The when has no else branch, so adding an AppLanguage entry stops this compiling until a
     * matching CoreFallbackCopy branch is written. Each call constructs a new CoreFallbackCopy.
     */
    fun of(language: AppLanguage): CoreFallbackCopy = when (language) {
        // Arguments are named, so their order need not follow the constructor. Every branch must
        // keep each template's placeholders in the same order and type (%d as an integer, %s as
        // any value), so that one set of format arguments fits every language.
        AppLanguage.KHMER -> CoreFallbackCopy(
            requestFailedCodeTemplate = "សំណើរបរាជ័យ (%d)",
            sessionExpired = "ការចូលប្រព័ន្ធរបស់អ្នកបានផុតកំណត់ សូមចុចចូលម្តងទៀត",
            invalidLinkTitle = "មិនអាចបើកតំណភ្ជាប់បានទេ",
            saveJobFailed = "រក្សាទុក",
            unsaveJobFailed = "ការលុបទិន្នន័យរក្សាទុកមិនជោកជ៍យ",
            avatarUploadFailed = "ការអាប់ឡូដរូបតំណាងបរាជ័យ",
            fetchProfileFailed = "ការផ្ទុកព័ត៌មានអ្នកប្រើបរាជ័យ",
            googleSignInCanceled = "ការចុះឈ្មោះជាមួយ google មិនជោគជ័យ",
            googleIdTokenMissing = "មិនទទួលបានលេខកូតពី Google",
            googleSignInFailed = "ការចុះឈ្មោះជាមួយ google ត្រូវបានបរាជ័យ",
            facebookSignInFailed = "ការចូលដោយ Facebook បរាជ័យ",
            testSignInFailed = "ការចូលសាកល្បងបរាជ័យ",
            googleClientIdMissing = "អត្តសញ្ញាណអតិថិជនចុះឈ្មោះចូល Google មិនត្រូវបានកំណត់",
            telegramSignInFailed = "ការភ្ជាប់ Telegram បរាជ័យ",
            telegramAuthFailed = "ការចុះឈ្មោះជាមួយ Telegramមិនបានជោគជ័យ",
            telegramCallbackInvalid = "ការហៅត្រឡប់ទិន្នន័យយោងរបស់ Telegram មិនត្រឹមត្រូវ",
            telegramLaunchFailed = "មិនអាចតភ្ជាប់ជាមួយការចុះឈ្មោះ Telegram បានទេ",
            telegramAuthUrlMissing = "ទិន្នន័យផ្ទៀងផ្ទាត់អត្តសញ្ញាណ Telegram ទទេ",
            currentUserEmpty = "បច្ចុប្បន្ន មិនមានព័ត៌មានអ្នកប្រើប្រាស់",
            saveFailed = "ការរក្សាទុកមិនជោគជ័យ",
            updateUserProfileFailed = "ការធ្វើបច្ចុប្បន្នភាពព័ត៌មានអ្នកប្រើប្រាស់មិនជោគជ័យ",
            dataEmptySuffix = "៖ គ្មានទិន្នន័យត្រឡប់",
            tokenEmptySuffix = "៖ កំណត់សម្គាល់គឺទទេ",
            saveJobIntentionFailed = "ការរក្សាទុកចំណងចំណូលចិត្តការងារមិនជោគជ័យ",
            createJobIntentionFailed = "ការបង្កើតចំំណងចំណូលចិត្តការងារមិនជោគជ័យ",
            loadJobDetailFailed = "ការផ្ទុកមុខតំណែងបរាជ័យ",
            loadJobLocationFailed = "ការផ្ទុកទីតាំងការងារបរាជ័យ",
            openGoogleMapFailed = "មិនអាចបើកផែនទីបានទេ",
            missingUploadUrl = "ការតំឡើងតំណភ្ជាប់URLមិនជោគជ័យ",
            prepareUploadUrlFailed = "ការដំឡើងតំណភ្ជាប់URLមិនទទួលបាន៖ ខ្វះទិន្នន័យក្នុងការឆ្លើយតប",
            readAvatarFileFailed = "ការតំឡើងរូបតំណាងបរាជ័យ",
            uploadAvatarFailedCodeTemplate = "ការអាប់ឡូដរូបតំណាងមិនជោគជ័យ(%d)%s",
            missingAvatarPath = "ការរក្សាទុករូបតំណាងមិនជោគជ័យ",
            imageCompressionFailed = "ការបង្រួមរូបតំណាងមិនជោគជ័យ",
            justNow = "អម្បាញ់មិញ",
            minutesAgoTemplate = "%d នាទីមុន",
            hoursAgoTemplate = "%d ម៉ោងមុន",
            homeRecommendRationale = "សូមណែនាំចំណងចំណូលចិត្តមុខតំណែងការងាររបស់អ្នក",
        )
        // The suffixes begin with this language's full-width colon rather than ": ", so they read
        // naturally when appended directly to another message. The Khmer and English branches use
        // their own separators in the same way.
        AppLanguage.CHINESE -> CoreFallbackCopy(
            requestFailedCodeTemplate = "请求失败(%d)",
            sessionExpired = "登录已失效，请重新登录",
            invalidLinkTitle = "无法打开链接",
            saveJobFailed = "收藏",
            unsaveJobFailed = "取消收藏失败",
            avatarUploadFailed = "头像上传失败",
            fetchProfileFailed = "加载用户信息失败",
            googleSignInCanceled = "Google 授权已取消",
            googleIdTokenMissing = "未获取到 Google id_token",
            googleSignInFailed = "Google 登录失败",
            facebookSignInFailed = "Facebook 登录失败",
            testSignInFailed = "测试登录失败",
            googleClientIdMissing = "未配置 Google 登录客户端 ID",
            telegramSignInFailed = "Telegram 登录失败",
            telegramAuthFailed = "Telegram 授权失败",
            telegramCallbackInvalid = "Telegram 回调参数无效",
            telegramLaunchFailed = "无法拉起 Telegram 授权",
            telegramAuthUrlMissing = "Telegram 授权入口为空",
            currentUserEmpty = "当前用户信息为空",
            saveFailed = "保存失败",
            updateUserProfileFailed = "更新用户信息失败",
            dataEmptySuffix = "：返回数据为空",
            tokenEmptySuffix = "：token 为空",
            saveJobIntentionFailed = "保存求职意向失败",
            createJobIntentionFailed = "创建求职意向失败",
            loadJobDetailFailed = "加载岗位失败",
            loadJobLocationFailed = "加载工作地点失败",
            openGoogleMapFailed = "无法打开地图",
            missingUploadUrl = "获取上传地址失败",
            prepareUploadUrlFailed = "获取上传地址失败：响应缺少上传参数",
            readAvatarFileFailed = "读取头像文件失败",
            uploadAvatarFailedCodeTemplate = "上传头像失败(%d)%s",
            missingAvatarPath = "保存头像失败",
            imageCompressionFailed = "压缩头像失败",
            justNow = "刚刚",
            minutesAgoTemplate = "%d分钟前",
            hoursAgoTemplate = "%d小时前",
            homeRecommendRationale = "根据你的岗位偏好推荐",
        )
        // Worked example: uploadAvatarFailedCodeTemplate.format(413, ": too large") gives "Failed
        // to upload avatar (413): too large". The %s directly follows the parenthesis with no
        // space, so a detail passed there must bring its own separator.
        // minutesAgoTemplate.format(5) gives "5 min ago".
        AppLanguage.ENGLISH -> CoreFallbackCopy(
            requestFailedCodeTemplate = "Request failed (%d)",
            sessionExpired = "Your session has expired. Please sign in again.",
            invalidLinkTitle = "Unable to open link",
            saveJobFailed = "Failed to save job",
            unsaveJobFailed = "Failed to remove saved job",
            avatarUploadFailed = "Failed to upload avatar",
            fetchProfileFailed = "Failed to load user profile",
            googleSignInCanceled = "Google sign-in was cancelled",
            googleIdTokenMissing = "Google id_token was not received",
            googleSignInFailed = "Google sign-in failed",
            facebookSignInFailed = "Facebook sign-in failed",
            testSignInFailed = "Test sign-in failed",
            googleClientIdMissing = "Google sign-in client ID is not configured",
            telegramSignInFailed = "Telegram sign-in failed",
            telegramAuthFailed = "Telegram authorization failed",
            telegramCallbackInvalid = "Telegram callback parameters are invalid",
            telegramLaunchFailed = "Unable to launch Telegram authorization",
            telegramAuthUrlMissing = "Telegram auth entry is empty",
            currentUserEmpty = "Current user data is empty",
            saveFailed = "Save failed",
            updateUserProfileFailed = "Failed to update user profile",
            dataEmptySuffix = ": response data is empty",
            tokenEmptySuffix = ": token is empty",
            saveJobIntentionFailed = "Failed to save job intention",
            createJobIntentionFailed = "Failed to create job intention",
            loadJobDetailFailed = "Failed to load jobs",
            loadJobLocationFailed = "Failed to load job location",
            openGoogleMapFailed = "Unable to open map",
            missingUploadUrl = "Failed to get upload URL",
            prepareUploadUrlFailed = "Failed to get upload URL: missing upload parameters in response",
            readAvatarFileFailed = "Failed to read avatar file",
            uploadAvatarFailedCodeTemplate = "Failed to upload avatar (%d)%s",
            missingAvatarPath = "Failed to save avatar",
            imageCompressionFailed = "Failed to compress avatar",
            justNow = "Just now",
            minutesAgoTemplate = "%d min ago",
            hoursAgoTemplate = "%d hr ago",
            homeRecommendRationale = "Recommended based on your job preference",
        )
    }
}
