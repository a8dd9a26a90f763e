/*
 * Collects free-text feedback of up to 500 characters and sends its trimmed form through
 * FeedbackApi from a coroutine tied to this composition. Three remembered state values drive the
 * screen: feedbackText, isSubmitting and showSuccessDialog. A tap on the submit surface sets
 * isSubmitting, which shows a spinner and disables the button. Success clears the text and raises
 * a dialog, and a keyed effect closes that dialog and calls onBack after 1.8 seconds. Failure
 * shows a toast and leaves the text in place so it can be sent again.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.core.feedback.FeedbackApi
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.components.AppBackTopBar
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.ApplySystemBars
import com.mivatix.hulu.ui.theme.brandOrange
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Enforced in onValueChange and shown in the character counter under the field.
 */
private const val MAX_FEEDBACK_LENGTH = 500

@Composable
fun FeedbackScreen(copy: AppCopy, language: AppLanguage, onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    // Plain remember, not rememberSaveable, so these values last across recompositions but reset
    // when the composable is recreated.
    var feedbackText by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    var showSuccessDialog by remember { mutableStateOf(false) }
    // Recomputed on every recomposition, and this is the text that gets sent. For example, "  hi
    // \n" is submitted as "hi", and text made only of whitespace trims to empty, which keeps
    // canSubmit false.
    val trimmedText = feedbackText.trim()
    // Gates both the enabled flag and a second check inside onClick, and also picks the button
    // color. While a request is in flight, isSubmitting keeps it false.
    val canSubmit = trimmedText.isNotEmpty() && !isSubmitting

    // The first color matches the top bar and the second matches the scaffold container. Each
    // boolean flag is the inverse of colors.isDark.
    ApplySystemBars(colors.backgroundPrimary, !colors.isDark, colors.backgroundGrouped, !colors.isDark)

    // Close the success dialog and leave the screen after a short pause.
    LaunchedEffect(showSuccessDialog) {
        // The effect restarts whenever its key changes, so the false case must return at once.
        if (!showSuccessDialog) return@LaunchedEffect
        // If the dialog is dismissed first, the key turns false and Compose cancels this coroutine
        // during the delay, so onBack is not called twice.
        delay(1_800)
        showSuccessDialog = false
        onBack()
    }

    Scaffold(
        topBar = {
            AppBackTopBar(
                title = copy.feedbackTitle,
                onBack = onBack,
                backgroundColor = colors.backgroundPrimary
            )
        },
        containerColor = colors.backgroundGrouped
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Card that holds the description, the input field, the counter and the submit button.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = colors.surface
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = copy.feedbackDescription,
                        color = colors.textSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 22.sp
                    )
                    // An edit that would exceed the limit is rejected whole, not truncated.
                    // Pasting 30 characters into 490 keeps the old 490-character text.
                    OutlinedTextField(
                        value = feedbackText,
                        onValueChange = {
                            if (it.length <= MAX_FEEDBACK_LENGTH) feedbackText = it
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(170.dp),
                        textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp, lineHeight = 21.sp),
                        placeholder = {
                            Text(copy.feedbackPlaceholder, color = colors.textQuaternary, fontSize = 14.sp)
                        },
                        maxLines = 9,
                        minLines = 7,
                        shape = RoundedCornerShape(14.dp)
                    )
                    // Counts the untrimmed text, so "hi  " shows 4/500 even though only "hi" would
                    // be sent.
                    Text(
                        text = "${feedbackText.length}/$MAX_FEEDBACK_LENGTH",
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.textTertiary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.End
                    )
                    // enabled already blocks clicks when canSubmit is false. The early return in
                    // onClick repeats that check with the value captured in this composition.
                    Surface(
                        onClick = {
                            if (!canSubmit) return@Surface
                            scope.launch {
                                // Set inside the launched coroutine, so the spinner appears once
                                // the coroutine starts running.
                                isSubmitting = true
                                // Any failure of the request becomes a toast instead of
                                // escaping the coroutine; only a cancellation ends it.
                                val result = runCatching {
                                    // Captures the trimmedText of the composition in which the
                                    // click happened, not any later edit.
                                    FeedbackApi.submitGeneralFeedback(context, language, trimmedText)
                                }
                                // Setting showSuccessDialog shows the dialog and also starts the
                                // auto-close effect.
                                if (result.isSuccess) {
                                    feedbackText = ""
                                    showSuccessDialog = true
                                }
                                result.exceptionOrNull()?.let {
                                    // runCatching also catches CancellationException. Rethrowing
                                    // it keeps cancellation working, for example when the screen
                                    // leaves composition mid-request, and in that case the reset
                                    // of isSubmitting below is skipped.
                                    if (it is CancellationException) throw it
                                    // Prefers the exception's own message and falls back to the
                                    // localized failure text when the message is null.
                                    showAppToast(
                                        context,
                                        it.message ?: copy.feedbackSubmitFailed
                                    )
                                }
                                // Reached after both success and an ordinary failure. After
                                // success the dialog is already showing over the re-enabled,
                                // now-empty form, where canSubmit stays false because the text is
                                // empty.
                                isSubmitting = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canSubmit,
                        shape = RoundedCornerShape(14.dp),
                        color = if (canSubmit) brandOrange else Color(0xFFFFD8B4)
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 15.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The spinner replaces the label inside the same padded box, so the
                            // button keeps its width while a request runs.
                            if (isSubmitting) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Text(
                                    text = copy.feedbackSubmitAction,
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // There is no confirm button, so the dialog closes in one of two ways: through
    // onDismissRequest (back press or a tap outside) or through the 1.8-second effect above.
    if (showSuccessDialog) {
        // Clearing the flag in onDismissRequest changes the effect's key, which cancels the
        // pending timer before this path calls onBack itself.
        AlertDialog(
            onDismissRequest = {
                showSuccessDialog = false
                onBack()
            },
            confirmButton = {},
            icon = {
                Text(
                    text = "\u2713",
                    color = brandOrange,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    text = copy.feedbackSuccessMessage,
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp
                )
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = colors.surface
        )
    }
}
