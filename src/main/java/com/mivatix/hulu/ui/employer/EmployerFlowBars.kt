/*
 * Provides the shared chrome for the employer flow screens: a top bar, a bottom action bar, and a
 * scaffold that places a scrolling content column between them. EmployerFlowScaffold builds
 * EmployerFlowTopBar itself but takes the bottom bar as a slot. Each screen therefore builds its
 * own EmployerFlowBottomBar with its own label, busy flag and extra content.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.ui.components.AppBackTopBar
import com.mivatix.hulu.ui.theme.AppTheme

/** The top bar of the employer flow screens: the title with a back button, over a divider. */
@Composable
fun EmployerFlowTopBar(title: String, onBack: () -> Unit) {
    AppBackTopBar(
        title = title,
        onBack = onBack,
        backgroundColor = AppTheme.colors.backgroundPrimary,
        showBottomDivider = true,
    )
}

/**
 * The bottom bar of the employer flow screens: a full-width button, showing a spinner while [busy]
 * and disabled then; [below] adds what goes under it.
 */
@Composable
fun EmployerFlowBottomBar(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    busy: Boolean = false,
    below: @Composable ColumnScope.() -> Unit = {},
) {
    // The scrim background comes before navigationBarsPadding, so it paints under the system
    // navigation bar while the button stays above it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(employerPmBottomBarScrim())
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // busy also disables the button, so taps are ignored while work runs even when enabled is
        // true. A 999 dp radius exceeds half the 48 dp height, which gives fully round ends.
        Button(
            onClick = onClick,
            enabled = enabled && !busy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.buttonColors(containerColor = EmployerPmColors.primary),
        ) {
            // The spinner replaces the label inside the fixed 48 dp button, so the bar's height
            // does not jump when busy toggles.
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
        // below is placed under the button in the same padded column, so extra actions share the
        // scrim and the navigation-bar inset.
        below()
    }
}

/**
 * An employer flow screen: [EmployerFlowTopBar], [bottomBar], and [content] in a padded column that
 * scrolls, its items [spacing] apart.
 */
@Composable
fun EmployerFlowScaffold(
    title: String,
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit,
    spacing: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = AppTheme.colors
    Scaffold(
        topBar = { EmployerFlowTopBar(title, onBack) },
        bottomBar = bottomBar,
        containerColor = if (colors.isDark) colors.backgroundGrouped else EmployerPmColors.bg,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(spacing),
            content = content,
        )
    }
}
