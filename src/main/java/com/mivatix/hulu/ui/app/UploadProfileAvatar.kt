/*
 * Runs the avatar upload in three steps: compress the cropped image, ask FilesApi for an upload
 * target named after the compressed file, then upload the file there. The editor preview, the
 * uploading flag and the resulting URL are caller-owned states. Updating them here lets the screen
 * show progress and later save the URL.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.mivatix.hulu.core.auth.CurrentUserResponse
import com.mivatix.hulu.core.file.FilesApi
import com.mivatix.hulu.core.file.GenerateUploadUrlRequest
import com.mivatix.hulu.core.file.compressAvatarImage
import com.mivatix.hulu.core.file.resolveDisplayName
import com.mivatix.hulu.ui.components.showAppToast

/**
 * Shows the cropped avatar in the editor, compresses and uploads it; its file URL is what
 * saveProfileEdits then sends. A failed upload puts the editor back on the current avatar.
 */
internal suspend fun uploadProfileAvatar(
    context: Context,
    language: AppLanguage,
    croppedUri: Uri,
    currentUserState: MutableState<CurrentUserResponse?>,
    avatarUrlState: MutableState<String?>,
    profileEditorAvatarModelState: MutableState<Any?>,
    isAvatarUploadingState: MutableState<Boolean>,
    coreCopy: CoreFallbackCopy,
) {
    // The preview switches to the crop before any network work, so it shows at once even if the
    // upload later fails.
    profileEditorAvatarModelState.value = croppedUri
    isAvatarUploadingState.value = true
    runCatching {
        val compressedUri = compressAvatarImage(context, croppedUri, language)
        val upload = FilesApi.getUploadUrl(
            context = context,
            language = language,
            request = GenerateUploadUrlRequest(
                businessType = "avatar",
                filename = resolveDisplayName(context, compressedUri),
            ),
        )
        FilesApi.uploadFile(context, language, compressedUri, upload)
        upload.fileUrl
    }.onSuccess {
        avatarUrlState.value = it
    }.onFailure {
        // Clearing the URL keeps an earlier successful upload from being sent by saveProfileEdits
        // after this one failed.
        avatarUrlState.value = null
        profileEditorAvatarModelState.value = currentUserState.value?.avatarUrl
        context.showAppToast(it.message ?: coreCopy.avatarUploadFailed)
    }
    isAvatarUploadingState.value = false
}
