/*
 * Lets the user pick the app language in a shared AppModalSheet. The title, flag and label text
 * all come from helper functions keyed by AppLanguage, so the sheet holds no strings of its own.
 * Tapping a row only reports the language through onSelect; closing the sheet is left to the
 * caller.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.languageFlag
import com.mivatix.hulu.ui.app.languageLabel
import com.mivatix.hulu.ui.app.languageModalTitle
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.brandOrange

/** The language choice: one row per language, the current one ticked. */
@Composable
fun LanguageSheet(
    currentLanguage: AppLanguage,
    onSelect: (AppLanguage) -> Unit,
    onDismiss: () -> Unit,
) {
    // AppModalSheet caps the sheet at 360dp, and the rows sit in a plain Column with no scroll.
    AppModalSheet(onDismiss = onDismiss, maxHeight = 360.dp) {
        AppSheetHeader(title = languageModalTitle(currentLanguage), onClose = onDismiss)
        // There is one row per AppLanguage entry, in declaration order, so a new language shows up
        // here with no change to this sheet.
        AppLanguage.entries.forEach { language ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(language) }
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = languageFlag(language))
                Spacer(Modifier.width(12.dp))
                Text(
                    text = languageLabel(language),
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.textPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The tick compares against currentLanguage, so it moves only when the caller
                // passes the new language back in.
                if (language == currentLanguage) {
                    Icon(imageVector = Icons.Filled.Check, contentDescription = null, tint = brandOrange)
                }
            }
        }
        // navigationBarsPadding adds the system bar's height on top of the 12dp, so the last row
        // clears the gesture bar.
        Spacer(Modifier.navigationBarsPadding().height(12.dp))
    }
}
