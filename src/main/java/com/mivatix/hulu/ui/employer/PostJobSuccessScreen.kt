/*
 * Shows the confirmation after a job is published: a check badge, the heading, the job's title and
 * a message, then two full-width buttons. The primary button and the system back gesture both call
 * onViewMyJobs, and the outlined button calls onPostAnother. The screen holds no state and only
 * reports the choice through those callbacks.
 */
package com.mivatix.hulu.ui.employer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.ui.app.EmployerStrings
import com.mivatix.hulu.ui.theme.AppTheme

/**
 * After publishing (route post-job-success): the job's title, then on to my posted jobs, which back
 * also leads to, or to another new job.
 */
@Composable
fun PostJobSuccessScreen(
    es: EmployerStrings,
    jobTitle: String,
    onViewMyJobs: () -> Unit,
    onPostAnother: () -> Unit,
) {
    EmployerSuccessScreenSystemBars()
    val colors = AppTheme.colors
    // The system back gesture runs the same callback as the primary button, instead of the default
    // back navigation.
    BackHandler(onBack = onViewMyJobs)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (colors.isDark) colors.backgroundGrouped else EmployerPmColors.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // A 72 dp circle with a 36 dp check, tinted in the employer primary color.
        Box(
            modifier = Modifier.size(72.dp).clip(CircleShape).background(EmployerPmColors.iconSoftBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Check, contentDescription = null, tint = EmployerPmColors.primary, modifier = Modifier.size(36.dp))
        }
        Spacer(Modifier.height(20.dp))
        Text(es.successTitle, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // The job's title is centered, so a long title wraps under the heading.
        Text(jobTitle, color = colors.textPrimary, fontSize = 16.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(es.successMessage, color = colors.employerPmSecondaryLabel(), fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(32.dp))
        // A corner radius of 999 dp is more than half of the 48 dp height, so the button is drawn
        // as a full pill.
        Button(
            onClick = onViewMyJobs,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.buttonColors(containerColor = EmployerPmColors.primary),
        ) {
            Text(es.successViewJobs, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        // The same pill shape with an outline, marking the lesser choice.
        OutlinedButton(
            onClick = onPostAnother,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(999.dp),
        ) {
            Text(es.successPostAnother, color = EmployerPmColors.primary, fontSize = 15.sp)
        }
    }
}
