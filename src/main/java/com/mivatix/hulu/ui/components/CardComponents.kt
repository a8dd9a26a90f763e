/*
 * Shows a titled card: a rounded container on a translucent muted surface, with a bold title, a
 * gap, then the caller's content stacked in one column.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivatix.hulu.ui.theme.surfaceMuted

@Composable
fun SoftInfoCard(title: String, content: @Composable () -> Unit) {
    // The muted surface colour is used at 65% opacity, so whatever sits behind the card partly
    // shows through.
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = surfaceMuted.copy(alpha = 0.65f),
        ),
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The fixed 10 dp gap keeps the slot content off the title, whatever the slot draws.
            Spacer(Modifier.height(10.dp))
            content()
        }
    }
}
