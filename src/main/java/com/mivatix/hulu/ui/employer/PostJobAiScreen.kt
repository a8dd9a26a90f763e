/*
 * Shows the AI quick-post screen. It has a large text box whose content the caller owns, a static
 * example panel, and a bottom bar with the recognise action and a link to fill the form by hand.
 * Opening the screen logs one analytics event. Recognise checks only that the text isn't blank
 * before handing off to onRecognize. isRecognizing both shows the button spinner and disables the
 * manual-fill link.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.ui.app.EmployerStrings
import com.mivatix.hulu.ui.components.showAppToast
import com.mivatix.hulu.ui.theme.AppTheme

/**
 * AI quick post (route post-job-ai): the pasted job ad goes to [onRecognize], which fills the form;
 * empty text is refused here. [onFillManually] opens the form to be filled by hand. [openSource] is
 * where the employer came from, for analytics.
 */
@Composable
fun PostJobAiScreen(
    es: EmployerStrings,
    analytics: FirebaseAnalytics,
    openSource: String,
    content: String,
    isRecognizing: Boolean,
    onContentChange: (String) -> Unit,
    onBack: () -> Unit,
    onRecognize: () -> Unit,
    onFillManually: () -> Unit,
) {
    EmployerFlowSystemBars()
    val colors = AppTheme.colors
    val context = LocalContext.current
    // The Unit key logs once per entry into composition, not on each recomposition. A blank
    // openSource is sent as null rather than as an empty string.
    LaunchedEffect(Unit) {
        AnalyticsTracker.logEmployerAiQuickOpen(analytics, from = openSource.ifBlank { null })
    }

    EmployerFlowScaffold(
        title = es.aiQuickTitle,
        onBack = onBack,
        bottomBar = {
            EmployerFlowBottomBar(
                text = es.aiRecognize,
                onClick = { if (content.isBlank()) context.showAppToast(es.aiRecognizeNeedContent) else onRecognize() },
                busy = isRecognizing,
            ) {
                // Filling by hand is blocked while recognition runs, so the form isn't opened
                // while the recognise call is still under way.
                TextButton(onClick = onFillManually, enabled = !isRecognizing, modifier = Modifier.fillMaxWidth()) {
                    Text(es.aiFillManually, color = colors.employerPmSecondaryLabel(), fontSize = 14.sp)
                }
            }
        },
        spacing = 12.dp,
    ) {
        Text(es.aiQuickHint, color = colors.employerPmSecondaryLabel(), fontSize = 13.sp)
        // No singleLine is set, so the field grows with pasted text from a 220 dp minimum. The
        // clip rounds the muted container, and the transparent indicators drop the underline.
        TextField(
            value = content,
            onValueChange = onContentChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 220.dp)
                .clip(RoundedCornerShape(12.dp)),
            placeholder = { Text(es.aiQuickPlaceholder, color = colors.employerPmFieldPlaceholder()) },
            colors = TextFieldDefaults.colors(
                focusedContainerColor = employerPmMutedSurface(),
                unfocusedContainerColor = employerPmMutedSurface(),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        // The example panel is static text from the strings. It only shows the kind of ad the
        // recogniser expects.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(employerPmExamplePanelBg())
                .padding(12.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(es.aiExampleTitle, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(es.aiExample, color = colors.employerPmSecondaryLabel(), fontSize = 13.sp, lineHeight = 20.sp)
            }
        }
    }
}
