/*
 * Draws the sign-in screen: a language button in the top bar, a centered logo block, a stack of
 * provider buttons and a privacy link over a brush background, plus a dialog for entering a test
 * username. The screen holds no login logic: each button only hands a LoginProvider or the typed
 * name back through the callbacks, and the caller decides what happens next. Dialog visibility and
 * the typed name live in saveable state, so they survive configuration changes. LoginButton gives
 * every provider row the same flat, outlined surface look, with an optional leading icon.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.R
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.core.config.AppEnvironment
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.LoginProvider
import com.mivatix.hulu.ui.components.LoginLanguageButton
import com.mivatix.hulu.ui.theme.ApplySystemBars
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.brandOrange
import com.mivatix.hulu.ui.theme.loginBackgroundBrush
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The callbacks are only invoked from click handlers, never during composition. onTestLogin
 * receives the dialog text exactly as typed, which may be empty.
 */
@Composable
fun LoginScreen(
    copy: AppCopy,
    language: AppLanguage,
    analytics: FirebaseAnalytics,
    onShowLanguage: () -> Unit,
    onShowPrivacy: () -> Unit,
    onLogin: (LoginProvider) -> Unit,
    onTestLogin: (String) -> Unit,
) {
    val colors = AppTheme.colors
    // rememberSaveable keeps the open dialog and the edited name across rotation. The name starts
    // from a fixed prefilled value rather than blank.
    var showTestDialog by rememberSaveable { mutableStateOf(false) }
    var testUsername by rememberSaveable { mutableStateOf("testjy") }

    // Keyed on language.code, so the screen view is logged on first composition and again whenever
    // the language changes, not on every recomposition. The environment is read from
    // AppConfig.current at the moment each log is sent.
    LaunchedEffect(language.code) {
        AnalyticsTracker.logScreen(
            analytics = analytics,
            screenName = "login",
            language = language.code,
            environment = AppConfig.current.environment.rawValue,
        )
    }
    // A transparent status bar lets the background brush show behind it. Icon darkness is the
    // inverse of the theme, so a light theme gets dark icons, and the navigation bar turns solid
    // black only in dark theme.
    ApplySystemBars(
        statusBarColor = Color.Transparent,
        darkStatusBarIcons = !colors.isDark,
        navigationBarColor = if (colors.isDark) Color.Black else Color.Transparent,
        darkNavigationBarIcons = !colors.isDark,
    )

    // Scaffold's container is transparent, so the Column's brush is the visible background. The
    // brush is applied before padding(innerPadding), so it also fills the area under the top bar.
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .safeDrawingPadding()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Arrangement.End pushes the language button to the trailing edge, and the Row's
                // safeDrawingPadding keeps it clear of the status bar and cutouts.
                LoginLanguageButton(language, onShowLanguage)
            }
        },
        containerColor = Color.Transparent,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.loginBackgroundBrush())
                .padding(innerPadding)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // weight(1f) gives this column all the height left after the button stack and privacy
            // link. The logo block is therefore centered in that remaining space, and the buttons
            // stay pinned near the bottom.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The shadow comes before the clip, so it is drawn around the rounded shape
                    // instead of being clipped away. A null description makes accessibility
                    // services skip this decorative image.
                    Image(
                        painter = painterResource(R.drawable.logo_512),
                        contentDescription = null,
                        modifier = Modifier
                            .size(60.dp)
                            .shadow(10.dp, RoundedCornerShape(14.dp))
                            .clip(RoundedCornerShape(14.dp)),
                    )
                    Spacer(Modifier.height(20.dp))
                    // In dark theme the label is tinted white; in light theme it keeps its own
                    // colors. Its description is the app name, so screen readers announce it.
                    Image(
                        painter = painterResource(R.drawable.logo_label),
                        contentDescription = copy.appName,
                        modifier = Modifier.height(40.dp),
                        colorFilter = if (colors.isDark) ColorFilter.tint(Color.White) else null,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = copy.slogan,
                        color = brandOrange,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // Arrangement.Center centers the whole group including this spacer, so the
                    // visible logo group sits about 50dp above the true center of the weighted
                    // area.
                    Spacer(Modifier.height(100.dp))
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each button passes a fixed LoginProvider, and only the test button below skips
                // onLogin.
                LoginButton(
                    label = copy.loginFacebook,
                    iconRes = R.drawable.ic_login_facebook,
                    onClick = { onLogin(LoginProvider.FACEBOOK) },
                )
                LoginButton(
                    label = copy.loginTelegram,
                    iconRes = R.drawable.ic_login_telegram,
                    onClick = { onLogin(LoginProvider.TELEGRAM) },
                )
                LoginButton(
                    label = copy.loginGoogle,
                    iconRes = R.drawable.ic_login_google,
                    onClick = { onLogin(LoginProvider.GOOGLE) },
                )
                // The test button is composed only in the DEVELOPMENT environment. In any other
                // environment the dialog cannot be opened from this screen.
                if (AppConfig.current.environment == AppEnvironment.DEVELOPMENT) {
                    LoginButton(
                        label = copy.loginTest,
                        iconRes = null,
                        onClick = { showTestDialog = true },
                    )
                }
            }
            // Scaffold has no bottom bar here, so navigationBarsPadding is what keeps the link
            // above the system navigation bar. Because clickable comes after both paddings, only
            // the text itself responds to taps, not the padded area.
            Text(
                text = copy.privacyPolicy,
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(bottom = 8.dp)
                    .clickable { onShowPrivacy() },
                color = colors.textSecondary.copy(alpha = 0.75f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
            )
        }
    }

    if (showTestDialog) {
        // Remembered inside the if, so the requester exists only while the dialog is shown, and
        // the effect beside the field runs once each time the dialog opens, focusing the field.
        val focusRequester = remember { FocusRequester() }
        // Back, an outside tap and Cancel all close the dialog without calling onTestLogin.
        // testUsername keeps the edited value for the next time the dialog opens.
        AlertDialog(
            onDismissRequest = { showTestDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showTestDialog = false
                        onTestLogin(testUsername)
                    },
                ) {
                    // Confirm clears the flag before calling onTestLogin, so the dialog is already
                    // gone on the next frame even if the callback navigates away.
                    Text(copy.pickerConfirm)
                }
            },
            dismissButton = {
                TextButton(onClick = { showTestDialog = false }) {
                    Text(copy.cancelAction)
                }
            },
            title = { Text(copy.loginTestDialogTitle) },
            text = {
                OutlinedTextField(
                    value = testUsername,
                    onValueChange = { testUsername = it },
                    modifier = Modifier.focusRequester(focusRequester),
                    label = { Text(copy.loginUsernameLabel) },
                    singleLine = true,
                )
                // In the dialog's own composition: the field is attached when it runs.
                LaunchedEffect(Unit) {
                    focusRequester.requestFocus()
                }
            },
        )
    }
}

/**
 * Renders one provider row as a full-width, 56dp-high button. Its elevation is zero in both
 * default and pressed states, so its only outline is a thin brand-orange border at 12% alpha.
 */
@Composable
private fun LoginButton(
    label: String,
    iconRes: Int?,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors

    // The container uses the theme surface color rather than the primary color, so every provider
    // button looks the same and none stands out as the default choice.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.surface,
            contentColor = colors.textPrimary,
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 0.dp,
            pressedElevation = 0.dp,
        ),
        border = BorderStroke(0.5.dp, brandOrange.copy(alpha = 0.12f)),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
    ) {
        // A null iconRes, as passed for the test button, leaves only the label. With an icon, the
        // 28dp image, a 12dp gap and the label are laid out together in the button's content row.
        if (iconRes != null) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
            )
            Spacer(Modifier.width(12.dp))
        }
        // Every button uses the same titleMedium style, so label length alone decides whether text
        // fits within the 18dp horizontal padding.
        Text(
            text = label,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
