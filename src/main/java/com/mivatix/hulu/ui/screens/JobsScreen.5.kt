package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.components.JobFilterChipButton
import com.mivatix.hulu.ui.components.JobFilterChipIcons
import com.mivatix.hulu.ui.theme.AppTheme
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@Composable
private fun CategoryStrip(
    categories: List<UiJobCategory>,
    onOpenCategory: (UiJobCategory) -> Unit,
) {
    val c = AppTheme.colors
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Stays 0 until the first layout, so taps before then skip the scroll.
    var viewportWidth by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    val bubbleWidth = with(density) { 68.dp.toPx() }
    val spacing = with(density) { 12.dp.toPx() }
    val horizontalPadding = with(density) { 16.dp.toPx() }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surface)
            .onSizeChanged { viewportWidth = it.width }
            .horizontalScroll(scroll)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        categories.forEachIndexed { index, category ->
            CategoryBubble(
                index = index,
                label = category.label,
                iconUrl = category.iconUrl,
                selected = false,
                onClick = {
                    onOpenCategory(category)
                    // Scroll so the tapped bubble is centred in the visible strip.
                    if (viewportWidth > 0) {
                        // Mirrors the Row's 16dp padding and 12dp spacing and assumes every bubble
                        // is exactly 68dp wide; changing any of these without updating both places
                        // makes the centring drift. At density 1, index 2 starts at 16 + 2 × 80 =
                        // 176px.
                        val itemStart = horizontalPadding + index * (bubbleWidth + spacing)
                        // Clamped so the first and last bubbles scroll only to the strip's edges.
                        // For example, with a 360px viewport, index 2 gives 176 + 34 − 180 = 30.
                        val target = (itemStart + bubbleWidth / 2 - viewportWidth / 2)
                            .coerceIn(0f, scroll.maxValue.toFloat())
                        scope.launch { scroll.animateScrollTo(target.roundToInt()) }
                    }
                },
            )
        }
    }
}

@Composable
private fun FilterBar(
    copy: AppCopy,
    selectedCities: List<String>,
    selectedJobTypes: List<String>,
    onOpenCityPicker: () -> Unit,
    onOpenJobTypePicker: () -> Unit,
    onOpenSearch: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        JobFilterChipButton(
            label = selectedCities.firstOrNull() ?: copy.selectedCitiesLabel,
            count = selectedCities.size.takeIf { it > 1 },
            icon = JobFilterChipIcons.mapPin,
            onClick = onOpenCityPicker,
        )
        JobFilterChipButton(
            label = selectedJobTypes.firstOrNull() ?: copy.selectedTypesLabel,
            count = selectedJobTypes.size.takeIf { it > 1 },
            icon = JobFilterChipIcons.grid,
            onClick = onOpenJobTypePicker,
        )
        // Takes the leftover width so the chips stay packed at the start.
        Spacer(Modifier.weight(1f))
    }
}
