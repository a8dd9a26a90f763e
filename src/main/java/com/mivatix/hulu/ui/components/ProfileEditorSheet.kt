/*
 * Renders a modal sheet where the signed-in user edits the avatar, nickname and phone. The two
 * text fields are local state, and picks and saves go back up through callbacks. The caller owns
 * the avatar model and the upload and saving flags. The sheet only reads those flags and folds
 * them into one canSave gate, which guards both the avatar tap and the confirm button. Edits stay
 * in the sheet until confirm, when both values are trimmed and handed to onSave. The header close
 * and the Cancel button both call onDismiss, and the typed text is not passed anywhere on that
 * path.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mivatix.hulu.core.auth.CurrentUserResponse
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.brandOrange

/**
 * The profile editor opened from the Profile tab's header: the avatar (a tap picks a new one), the
 * nickname and the phone. The fields start from the current user; the root saves them.
 */
@Composable
fun ProfileEditorSheet(
    copy: AppCopy,
    currentUser: CurrentUserResponse?,
    avatarModel: Any?,
    isAvatarUploading: Boolean,
    isSaving: Boolean,
    onPickAvatar: () -> Unit,
    onDismiss: () -> Unit,
    onSave: (nickname: String, phone: String) -> Unit,
) {
    val colors = AppTheme.colors
    // remember has no key here, so the field is seeded only once, from whatever currentUser holds
    // at first composition. If currentUser is null then and arrives later, the field stays empty
    // until the user types.
    var nickname by remember { mutableStateOf(currentUser?.nickname.orEmpty()) }
    // The phone field is seeded once in the same way, and a null phone or null user starts it as
    // an empty string.
    var phone by remember { mutableStateOf(currentUser?.phone.orEmpty()) }
    // Saving waits for an avatar upload, so the saved profile carries the uploaded file.
    val canSave = !isSaving && !isAvatarUploading

    // The sheet is capped at 560 dp tall. Its header title reuses the profile tab's label, and the
    // header's close action goes to the same onDismiss as Cancel.
    AppModalSheet(onDismiss = onDismiss, maxHeight = 560.dp) {
        AppSheetHeader(title = copy.profileTab, onClose = onDismiss)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 84 dp avatar circle is clickable only while canSave holds, so a second pick
            // can't start during an upload or a save. The test tag gives UI tests a fixed handle
            // on it.
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .clip(CircleShape)
                    .background(brandOrange.copy(alpha = 0.12f))
                    .clickable(enabled = canSave, onClick = onPickAvatar)
                    .testTag("profile_editor_avatar"),
                contentAlignment = Alignment.Center,
            ) {
                // A null model shows the placeholder person icon. Any other value is handed to
                // Coil's AsyncImage as is and cropped to fill the circle, so the caller may pass
                // any model Coil can load.
                if (avatarModel == null) {
                    Icon(Icons.Outlined.Person, contentDescription = null, modifier = Modifier.size(44.dp), tint = brandOrange)
                } else {
                    AsyncImage(
                        model = avatarModel,
                        contentDescription = null,
                        modifier = Modifier.size(84.dp),
                        contentScale = ContentScale.Crop,
                    )
                }
                // During an upload the spinner sits centred over the image in place of the camera
                // badge. Otherwise a small white camera icon at the bottom edge marks the avatar
                // as tappable.
                if (isAvatarUploading) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = brandOrange, strokeWidth = 2.5.dp)
                } else {
                    Icon(
                        Icons.Outlined.PhotoCamera,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 6.dp)
                            .size(16.dp),
                        tint = Color.White,
                    )
                }
            }
            OutlinedTextField(
                value = nickname,
                onValueChange = { nickname = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null, tint = colors.textTertiary) },
                placeholder = { Text(currentUser?.username.orEmpty(), color = colors.textQuaternary) },
                shape = RoundedCornerShape(14.dp),
            )
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                leadingIcon = { Icon(Icons.Outlined.Phone, contentDescription = null, tint = colors.textTertiary) },
                placeholder = { Text(copy.profilePhonePlaceholder, color = colors.textQuaternary) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                shape = RoundedCornerShape(14.dp),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(
                onClick = onDismiss,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp),
                shape = RoundedCornerShape(12.dp),
                color = colors.surfaceSecondary,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(copy.cancelAction, color = colors.textSecondary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }
            // Both values are trimmed before onSave, so "  Ann " arrives as "Ann" and an all-space
            // field arrives as "". The sheet does not call onDismiss after saving, so closing it
            // is up to the caller.
            Surface(
                onClick = { onSave(nickname.trim(), phone.trim()) },
                enabled = canSave,
                modifier = Modifier
                    .weight(2f)
                    .heightIn(min = 44.dp),
                shape = RoundedCornerShape(12.dp),
                color = if (canSave) brandOrange else Color(0xFFFFD8B4),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The label switches to the loading text only while isSaving. While only an
                    // upload runs, the button is disabled but keeps its confirm label.
                    Text(
                        text = if (isSaving) copy.pickerLoading else copy.pickerConfirm,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
