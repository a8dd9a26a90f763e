/*
 * Draws one row of a list of strings that the user can pick from. The row shows the string at the
 * given index, plus a check icon when that string equals selectedOption. A click on the row passes
 * the string to onPick and then calls onDismiss.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivatix.hulu.ui.theme.MivatixColors

internal class StringListPickerItem(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val colors: MivatixColors,
    private val selectedOption: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must lie within items, or the lookup throws.
        val s = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // The pick is sent before onDismiss runs, and both run on every click, even on
                    // the row already selected.
                    onPick(s)
                    onDismiss()
                }
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(s, color = colors.textPrimary)
            // Exact, case-sensitive match, so duplicate strings equal to selectedOption each get a
            // check.
            if (s == selectedOption) {
                Icon(
                    Icons.Filled.Check,
                    null,
                    Modifier.size(18.dp),
                    tint = EmployerPmColors.primary,
                )
            }
        }
    }
}
