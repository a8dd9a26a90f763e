/*
 * Hosts the profile editor sheet and the avatar crop screen, both driven by caller-owned
 * MutableStates. Picking an image records that the sheet should return, hides it and sets the crop
 * source. Closing the crop, by cancel or confirm, clears the source and restores the sheet from
 * that record. Saving and uploading run in this composition's coroutine scope through
 * saveProfileEdits and uploadProfileAvatar, which receive the same states to update.
 */
package com.mivatix.hulu.ui.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivatix.hulu.core.auth.CurrentUserResponse
import com.mivatix.hulu.ui.components.ProfileEditorSheet
import com.mivatix.hulu.ui.screens.AvatarCropScreen
import kotlinx.coroutines.launch

/**
 * The root's profile editor: the sheet while [showProfileEditorSheet] is set (the root resets the
 * editor state when it opens it) and, over everything, the avatar crop while [avatarCropSource] is set. A picked image hides the sheet for the crop and
 * brings it back afterwards with the cropped avatar uploading.
 */
@Composable
internal fun ProfileEditorHost(
    copy: AppCopy,
    coreCopy: CoreFallbackCopy,
    language: AppLanguage,
    analytics: FirebaseAnalytics,
    currentUser: MutableState<CurrentUserResponse?>,
    showProfileEditorSheet: MutableState<Boolean>,
    isProfileSaving: MutableState<Boolean>,
    isAvatarUploading: MutableState<Boolean>,
    profileEditorAvatarModel: MutableState<Any?>,
    profileEditorAvatarUrl: MutableState<String?>,
    avatarCropSource: MutableState<Uri?>,
    reopenProfileEditorAfterCrop: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // GetContent hands back null when the picker is dismissed, and then nothing changes.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The reopen mark is set before the sheet is hidden, so closeCrop knows to bring the
            // sheet back.
            reopenProfileEditorAfterCrop.value = true
            showProfileEditorSheet.value = false
            avatarCropSource.value = uri
        }
    }
    fun closeCrop() {
        avatarCropSource.value = null
        // The sheet returns only if the crop was started from it. The mark is then reset, so a
        // later crop from elsewhere leaves the sheet closed.
        showProfileEditorSheet.value = reopenProfileEditorAfterCrop.value
        reopenProfileEditorAfterCrop.value = false
    }

    if (showProfileEditorSheet.value) {
        // On save, the fields still empty are reported: a blank nickname, phone "555" and no
        // avatar on either side give "nickname,avatar".
        ProfileEditorSheet(
            copy = copy,
            currentUser = currentUser.value,
            avatarModel = profileEditorAvatarModel.value,
            isAvatarUploading = isAvatarUploading.value,
            isSaving = isProfileSaving.value,
            onPickAvatar = { avatarPicker.launch("image/*") },
            // What was picked but not saved is dropped when the editor opens again.
            onDismiss = { showProfileEditorSheet.value = false },
            onSave = { nickname, phone ->
                isProfileSaving.value = true
                // Which of the profile's fields stay empty, for the save event.
                val fieldMissing = listOfNotNull(
                    "nickname".takeIf { nickname.isBlank() },
                    "phone".takeIf { phone.isBlank() },
                    "avatar".takeIf { profileEditorAvatarUrl.value == null && currentUser.value?.avatarUrl.isNullOrBlank() },
                ).joinToString(",")
                scope.launch {
                    // The saving flag is raised synchronously before this launch, so the sheet
                    // shows it at once. The save runs in the remembered scope while the host stays
                    // composed.
                    saveProfileEdits(
                        context = context,
                        language = language,
                        nickname = nickname,
                        phone = phone,
                        avatarUrlState = profileEditorAvatarUrl,
                        currentUserState = currentUser,
                        analytics = analytics,
                        fieldMissing = fieldMissing,
                        showProfileEditorSheetState = showProfileEditorSheet,
                        profileEditorAvatarModelState = profileEditorAvatarModel,
                        isAvatarUploadingState = isAvatarUploading,
                        avatarCropSourceUriState = avatarCropSource,
                        reopenProfileEditorAfterCropState = reopenProfileEditorAfterCrop,
                        coreCopy = coreCopy,
                        isProfileSavingState = isProfileSaving,
                    )
                }
            },
        )
    }

    // The value is read once into a local so the null check smart-casts.
    val cropSource = avatarCropSource.value
    if (cropSource != null) {
        // Composed after the sheet, so the crop is drawn over it when both are shown.
        AvatarCropScreen(
            sourceUri = cropSource,
            language = language,
            title = copy.cropImageTitle,
            cancelLabel = copy.cancelAction,
            confirmLabel = copy.pickerConfirm,
            loadFailedMessage = copy.cropImageLoadFailed,
            cropFailedMessage = copy.cropImageFailed,
            onCancel = { closeCrop() },
            onConfirm = { croppedUri ->
                closeCrop()
                scope.launch {
                    // closeCrop runs before the upload starts, so the returning sheet shows the
                    // avatar as uploading.
                    uploadProfileAvatar(
                        context, language, croppedUri, currentUser, profileEditorAvatarUrl,
                        profileEditorAvatarModel, isAvatarUploading, coreCopy,
                    )
                }
            },
        )
    }
}
