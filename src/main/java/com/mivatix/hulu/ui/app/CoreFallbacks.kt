/*
 * Turns an AppLanguage into a fixed set of user-facing messages by picking one of three hard-coded
 * CoreFallbackCopy values. The output of AppLanguage.fromCode can be passed straight in, so an
 * unknown or miscased code such as "fr" or "ZH" ends up with the English text. The fields come in
 * three shapes: plain messages, patterns whose names end in Format and carry %d or %s
 * placeholders, and suffixes that open with a colon and carry no leading text of their own, so
 * they read correctly only when joined directly onto another message.
 */
package com.mivatix.hulu.ui.app

/**
 * Holds no state of its own, so every call to of builds a fresh CoreFallbackCopy from literals and
 * the same language always yields equal text.
 */
object CoreFallbacks {
    /**
     * The when covers all three enum entries with no else branch, so adding a fourth AppLanguage
     * stops this from compiling until a matching branch is written. Branch order differs from the
     * enum's declaration order, which is harmless because each branch tests a single entry. Every
     * branch passes the same named arguments, so argument order inside a branch has no effect on
     * which field receives which string.
     */
    fun of(language: AppLanguage): CoreFallbackCopy = when (language) {
        // The placeholders in each branch have to match the other branches in count, order and
        // type. Here requestFailedFormat, minutesAgoFormat and hoursAgoFormat take one %d each,
        // and uploadAvatarFailedFormat takes %d followed by %s. When formatted with String.format,
        // a pattern that has lost a specifier silently drops the extra argument. One with a
        // surplus specifier throws MissingFormatArgumentException. Handing a string to %d throws
        // IllegalFormatConversionException. Like the English pattern, the Khmer
        // uploadAvatarFailedFormat puts %s directly after the closing parenthesis, with no space
        // between them.
        AppLanguage.KHMER -> CoreFallbackCopy(
            requestFailedFormat = "សំណើរបរាជ័យ (%d)",
            sessionExpired = "ការចូលប្រព័ន្ធរបស់អ្នកបានផុតកំណត់ សូមចុចចូលម្តងទៀត",
            openLinkFailed = "មិនអាចបើកតំណភ្ជាប់បានទេ",
            favoriteFailed = "ការរក្សាទុកមិនជោគជ័យ",
            unfavoriteFailed = "ការលុបទិន្នន័យរក្សាទុកមិនជោកជ៍យ",
            avatarUploadFailed = "ការអាប់ឡូដរូបតំណាងបរាជ័យ",
            loadCurrentUserFailed = "ការផ្ទុកព័ត៌មានអ្នកប្រើបរាជ័យ",
            googleAuthCancelled = "ការចុះឈ្មោះជាមួយ google មិនជោគជ័យ",
            googleIdTokenMissing = "មិនទទួលបានលេខកូតពី Google",
            googleLoginFailed = "ការចុះឈ្មោះជាមួយ google ត្រូវបានបរាជ័យ",
            facebookLoginFailed = "ការចូលដោយ Facebook បរាជ័យ",
            testLoginFailed = "ការចូលសាកល្បងបរាជ័យ",
            googleClientIdMissing = "អត្តសញ្ញាណអតិថិជនចុះឈ្មោះចូល Google មិនត្រូវបានកំណត់",
            telegramLoginFailed = "ការភ្ជាប់ Telegram បរាជ័យ",
            telegramAuthFailed = "ការចុះឈ្មោះជាមួយ Telegramមិនបានជោគជ័យ",
            telegramCallbackInvalid = "ការហៅត្រឡប់ទិន្នន័យយោងរបស់ Telegram មិនត្រឹមត្រូវ",
            telegramAuthLaunchFailed = "មិនអាចតភ្ជាប់ជាមួយការចុះឈ្មោះ Telegram បានទេ",
            telegramAuthEntryEmpty = "ទិន្នន័យផ្ទៀងផ្ទាត់អត្តសញ្ញាណ Telegram ទទេ",
            currentUserEmpty = "បច្ចុប្បន្ន មិនមានព័ត៌មានអ្នកប្រើប្រាស់",
            genericSaveFailed = "ការរក្សាទុកមិនជោគជ័យ",
            updateCurrentUserFailed = "ការធ្វើបច្ចុប្បន្នភាពព័ត៌មានអ្នកប្រើប្រាស់មិនជោគជ័យ",
            responseDataEmptySuffix = "៖ គ្មានទិន្នន័យត្រឡប់",
            tokenEmptySuffix = "៖ កំណត់សម្គាល់គឺទទេ",
            updateIntentionFailed = "ការរក្សាទុកចំណងចំណូលចិត្តការងារមិនជោគជ័យ",
            createIntentionFailed = "ការបង្កើតចំំណងចំណូលចិត្តការងារមិនជោគជ័យ",
            jobsLoadFailed = "ការផ្ទុកមុខតំណែងបរាជ័យ",
            jobLocationLoadFailed = "ការផ្ទុកទីតាំងការងារបរាជ័យ",
            openMapFailed = "មិនអាចបើកផែនទីបានទេ",
            uploadUrlFailed = "ការតំឡើងតំណភ្ជាប់URLមិនជោគជ័យ",
            uploadUrlMissingParams = "ការដំឡើងតំណភ្ជាប់URLមិនទទួលបាន៖ ខ្វះទិន្នន័យក្នុងការឆ្លើយតប",
            readAvatarFileFailed = "ការតំឡើងរូបតំណាងបរាជ័យ",
            uploadAvatarFailedFormat = "ការអាប់ឡូដរូបតំណាងមិនជោគជ័យ(%d)%s",
            saveAvatarFailed = "ការរក្សាទុករូបតំណាងមិនជោគជ័យ",
            compressAvatarFailed = "ការបង្រួមរូបតំណាងមិនជោគជ័យ",
            justNow = "អម្បាញ់មិញ",
            minutesAgoFormat = "%d នាទីមុន",
            hoursAgoFormat = "%d ម៉ោងមុន",
            recommendationByPreference = "សូមណែនាំចំណងចំណូលចិត្តមុខតំណែងការងាររបស់អ្នក",
        )
        // The Chinese suffixes open with a full-width colon and no following space. For example,
        // updateCurrentUserFailed plus responseDataEmptySuffix gives "更新用户信息失败：返回数据为空". The
        // patterns also put no space before their parenthesis, so requestFailedFormat.format(500)
        // gives "请求失败(500)", and minutesAgoFormat.format(5) gives "5分钟前". The %s in
        // uploadAvatarFailedFormat follows the parenthesis directly, so any detail passed there
        // must bring its own separator.
        AppLanguage.CHINESE -> CoreFallbackCopy(
            requestFailedFormat = "请求失败(%d)",
            sessionExpired = "登录已失效，请重新登录",
            openLinkFailed = "无法打开链接",
            favoriteFailed = "收藏失败",
            unfavoriteFailed = "取消收藏失败",
            avatarUploadFailed = "头像上传失败",
            loadCurrentUserFailed = "加载用户信息失败",
            googleAuthCancelled = "Google 授权已取消",
            googleIdTokenMissing = "未获取到 Google id_token",
            googleLoginFailed = "Google 登录失败",
            facebookLoginFailed = "Facebook 登录失败",
            testLoginFailed = "测试登录失败",
            googleClientIdMissing = "未配置 Google 登录客户端 ID",
            telegramLoginFailed = "Telegram 登录失败",
            telegramAuthFailed = "Telegram 授权失败",
            telegramCallbackInvalid = "Telegram 回调参数无效",
            telegramAuthLaunchFailed = "无法拉起 Telegram 授权",
            telegramAuthEntryEmpty = "Telegram 授权入口为空",
            currentUserEmpty = "当前用户信息为空",
            genericSaveFailed = "保存失败",
            updateCurrentUserFailed = "更新用户信息失败",
            responseDataEmptySuffix = "：返回数据为空",
            tokenEmptySuffix = "：token 为空",
            updateIntentionFailed = "保存求职意向失败",
            createIntentionFailed = "创建求职意向失败",
            jobsLoadFailed = "加载岗位失败",
            jobLocationLoadFailed = "加载工作地点失败",
            openMapFailed = "无法打开地图",
            uploadUrlFailed = "获取上传地址失败",
            uploadUrlMissingParams = "获取上传地址失败：响应缺少上传参数",
            readAvatarFileFailed = "读取头像文件失败",
            uploadAvatarFailedFormat = "上传头像失败(%d)%s",
            saveAvatarFailed = "保存头像失败",
            compressAvatarFailed = "压缩头像失败",
            justNow = "刚刚",
            minutesAgoFormat = "%d分钟前",
            hoursAgoFormat = "%d小时前",
            recommendationByPreference = "根据你的岗位偏好推荐",
        )
        // Worked example: uploadAvatarFailedFormat.format(413, ": too large") gives "Failed
        // to upload avatar (413): too large". The %s directly follows the parenthesis with no
        // space, so a detail passed there must bring its own separator.
        // minutesAgoFormat.format(5) gives "5 min ago".
        AppLanguage.ENGLISH -> CoreFallbackCopy(
            requestFailedFormat = "Request failed (%d)",
            sessionExpired = "Your session has expired. Please sign in again.",
            openLinkFailed = "Unable to open link",
            favoriteFailed = "Failed to save job",
            unfavoriteFailed = "Failed to remove saved job",
            avatarUploadFailed = "Failed to upload avatar",
            loadCurrentUserFailed = "Failed to load user profile",
            googleAuthCancelled = "Google sign-in was cancelled",
            googleIdTokenMissing = "Google id_token was not received",
            googleLoginFailed = "Google sign-in failed",
            facebookLoginFailed = "Facebook sign-in failed",
            testLoginFailed = "Test sign-in failed",
            googleClientIdMissing = "Google sign-in client ID is not configured",
            telegramLoginFailed = "Telegram sign-in failed",
            telegramAuthFailed = "Telegram authorization failed",
            telegramCallbackInvalid = "Telegram callback parameters are invalid",
            telegramAuthLaunchFailed = "Unable to launch Telegram authorization",
            telegramAuthEntryEmpty = "Telegram auth entry is empty",
            currentUserEmpty = "Current user data is empty",
            genericSaveFailed = "Save failed",
            updateCurrentUserFailed = "Failed to update user profile",
            responseDataEmptySuffix = ": response data is empty",
            tokenEmptySuffix = ": token is empty",
            updateIntentionFailed = "Failed to save job intention",
            createIntentionFailed = "Failed to create job intention",
            jobsLoadFailed = "Failed to load jobs",
            jobLocationLoadFailed = "Failed to load job location",
            openMapFailed = "Unable to open map",
            uploadUrlFailed = "Failed to get upload URL",
            uploadUrlMissingParams = "Failed to get upload URL: missing upload parameters in response",
            readAvatarFileFailed = "Failed to read avatar file",
            uploadAvatarFailedFormat = "Failed to upload avatar (%d)%s",
            saveAvatarFailed = "Failed to save avatar",
            compressAvatarFailed = "Failed to compress avatar",
            justNow = "Just now",
            minutesAgoFormat = "%d min ago",
            hoursAgoFormat = "%d hr ago",
            recommendationByPreference = "Recommended based on your job preference",
        )
    }
}
