/*
 * Draws one selectable card in a lazy list of GooglePlaceSummary entries, showing the name and,
 * when present, the address. All cards share one MutableState for the selection. A card counts as
 * selected when its placeId equals the selected place's placeId. Tapping a card writes its place
 * into that state, so cards that read it recompose with the new highlight.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.core.jobs.GooglePlaceSummary
import com.mivatix.hulu.ui.theme.MivatixColors

internal class PostJobAddressItem(
    private val items: List<GooglePlaceSummary>,
    private val colors: MivatixColors,
    private val selectedPlace: MutableState<GooglePlaceSummary?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list supplies the index, which must be within the bounds of items, or the
        // lookup throws.
        val location = items[index]
        // The comparison uses placeId, not object equality. With nothing selected the safe call
        // yields null, so a card with a non-null placeId is not selected.
        val isSelected = location.placeId == selectedPlace.value?.placeId
        val cardBorder = when {
            isSelected -> EmployerPmColors.primary
            else -> employerPmBorderColor()
        }
        // Clip comes before border and background, so both follow the 14 dp corners. Padding is
        // applied after clickable, so taps on the padded edge still select the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, cardBorder, RoundedCornerShape(14.dp))
                .background(if (isSelected) colors.warmSurface else colors.surface)
                .clickable { selectedPlace.value = location }
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = location.name,
                color = colors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // A blank address (empty or whitespace only) skips both the spacer and the second
            // line, leaving the name alone on the card.
            if (location.address.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = location.address,
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 21.sp,
                )
            }
        }
    }
}
