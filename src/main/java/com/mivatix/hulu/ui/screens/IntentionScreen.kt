/*
 * Lays out the job intention step as a scrolling column of two preference cards under a skip
 * button, with a fixed Continue bar on top of it. The screen holds no state. The chosen values,
 * the saving flag and every action come from the caller, so a pick made in a picker appears here
 * only once the caller passes a new list. The isSaving flag gates both exits, and a save in
 * progress disables Skip and Continue together.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.components.PreferenceSummaryCard
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.ApplySystemBars
import com.mivatix.hulu.ui.theme.brandOrange
import com.mivatix.hulu.ui.theme.intentionBackgroundBrush
import com.mivatix.hulu.ui.theme.intentionBottomBarBrush

/**
 * The job intention asked for after a first sign-in: work cities and job types, picked with the
 * Jobs tab's pickers. Continue saves them; skip goes on without.
 */
@Composable
fun IntentionScreen(
    copy: AppCopy,
    selectedCities: List<String>,
    selectedJobTypes: List<String>,
    isSaving: Boolean,
    onOpenCityPicker: () -> Unit,
    onOpenJobTypePicker: () -> Unit,
    onContinue: () -> Unit,
    onSkip: () -> Unit,
) {
    val colors = AppTheme.colors
    // The status bar is transparent so the background brush runs behind it. The navigation bar
    // turns solid black only in dark mode. In both bars, the icon colour flips with the theme so
    // the icons stay readable.
    ApplySystemBars(
        statusBarColor = Color.Transparent,
        darkStatusBarIcons = !colors.isDark,
        navigationBarColor = if (colors.isDark) Color.Black else Color.Transparent,
        darkNavigationBarIcons = !colors.isDark,
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.intentionBackgroundBrush()),
    ) {
        // statusBarsPadding comes before verticalScroll, so the scroll viewport starts below the
        // status bar and the inset does not scroll away. The 120dp bottom padding sits inside the
        // scrolled content, so the last card can be scrolled clear of the bottom bar, which is
        // drawn over this column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 120.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Disabled while saving, like Continue, so a second exit cannot start while a save
                // is running.
                TextButton(onClick = onSkip, enabled = !isSaving) {
                    Text(copy.skipLabel, color = colors.textSecondary)
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(copy.intentionTitle, color = colors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(copy.intentionSubtitle, color = colors.textSecondary)
            Spacer(Modifier.height(28.dp))
            // An empty choice shows the placeholder in the card instead of "-".
            PreferenceSummaryCard(
                title = copy.intentionCityTitle,
                values = selectedCities.ifEmpty { listOf(copy.intentionCityPlaceholder) },
                iconType = "city",
                onClick = onOpenCityPicker,
            )
            Spacer(Modifier.height(14.dp))
            PreferenceSummaryCard(
                title = copy.intentionJobTypeTitle,
                values = selectedJobTypes.ifEmpty { listOf(copy.intentionJobTypePlaceholder) },
                iconType = "jobType",
                onClick = onOpenJobTypePicker,
            )
        }
        // This bar is declared after the Column in the same Box, so it draws on top of the
        // scrolling content and stays pinned to the bottom. The background is applied before
        // navigationBarsPadding, so the brush also fills the area under the navigation bar while
        // the button sits above it.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(colors.intentionBottomBarBrush())
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, top = 24.dp, bottom = 16.dp),
        ) {
            // Continue only reports the tap. The caller decides what to save and is expected to
            // raise isSaving, which disables this button and Skip.
            Button(
                onClick = onContinue,
                enabled = !isSaving,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandOrange, contentColor = Color.White),
            ) {
                Text(copy.continueLabel, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
