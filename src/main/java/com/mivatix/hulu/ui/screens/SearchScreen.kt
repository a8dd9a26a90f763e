/*
 * Builds a Compose search page with a text input card, an optional list of past searches and a
 * list of suggested prompts taken from the copy object. The keyboard search action, the search
 * icon, a history chip and a suggestion chip all go through the local submit function, which trims
 * the term and passes it to onSubmit. The screen holds only the typed query as its own state. A
 * screen-view analytics event is logged once for each language code. The private chip and card
 * composables share one rounded, bordered SearchSurface, which becomes clickable only when given a
 * click handler.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.core.analytics.AnalyticsTracker
import com.mivatix.hulu.core.config.AppConfig
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.components.AppBackTopBar
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.ApplySystemBars
import com.google.firebase.analytics.FirebaseAnalytics

@Composable
fun SearchScreen(
    copy: AppCopy,
    analytics: FirebaseAnalytics,
    language: AppLanguage,
    searchHistory: List<String>,
    onBack: () -> Unit,
    onSubmit: (String) -> Unit,
    onOpenDetail: (String) -> Unit,
) {
    val colors = AppTheme.colors
    // rememberSaveable keeps the typed text across configuration changes. The search action reads
    // it only at the moment it fires, so no stale copy is held anywhere else.
    var query by rememberSaveable { mutableStateOf("") }

    ApplySystemBars(
        statusBarColor = colors.backgroundPrimary,
        darkStatusBarIcons = !colors.isDark,
        navigationBarColor = colors.backgroundGrouped,
        darkNavigationBarIcons = !colors.isDark,
    )

    // Keyed on language.code, so the event is logged again when the language changes. It is not
    // logged again on recompositions or while the query is edited.
    LaunchedEffect(language.code) {
        AnalyticsTracker.logScreen(analytics, "search", language.code, AppConfig.current.environment.rawValue)
    }

    // Trims the term and ignores blank submissions.
    fun submit(term: String) {
        val trimmed = term.trim()
        // For example, "   " trims to "" and returns without calling onSubmit, while " cats "
        // reaches onSubmit as "cats".
        if (trimmed.isBlank()) return
        onSubmit(trimmed)
    }

    Scaffold(
        topBar = {
            AppBackTopBar(
                title = copy.searchTitle,
                onBack = onBack,
                backgroundColor = colors.backgroundPrimary,
            )
        },
        containerColor = colors.backgroundGrouped,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.backgroundGrouped)
                .padding(innerPadding),
        ) {
            // The input card, history and suggestions scroll together as three lazy items. Each
            // chip group is composed in full inside its item, not one chip at a time.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    SearchInputCard(
                        value = query,
                        placeholder = copy.searchHint,
                        enabled = true,
                        onValueChange = { query = it },
                        onSearch = { submit(query) },
                    )
                }

                // When the history is empty, the whole block, label included, is left out. The
                // suggestions section below has no such check and always shows its label.
                if (searchHistory.isNotEmpty()) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            SearchSectionLabel(copy.searchHistoryLabel)
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Stored terms also pass through submit, so they are trimmed again
                                // and blank ones do nothing. Duplicate terms show up as separate
                                // chips.
                                searchHistory.forEach { term ->
                                    SearchHistoryChip(
                                        term = term,
                                        onClick = { submit(term) },
                                    )
                                }
                            }
                        }
                    }
                }

                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SearchSectionLabel(copy.searchSuggestedLabel)
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Each preset prompt is submitted as its own text, just like a history
                            // term.
                            copy.aiPresetPrompts.forEach { prompt ->
                                SearchSuggestionChip(
                                    term = prompt,
                                    onClick = { submit(prompt) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared by the history and suggestion sections. The 2dp horizontal padding offsets the label
 * slightly from the chip edges.
 */
@Composable
private fun SearchSectionLabel(text: String) {
    val colors = AppTheme.colors
    Text(
        text = text,
        color = colors.textTertiary,
        fontSize = 11.sp,
        lineHeight = 14.sp,
        modifier = Modifier.padding(horizontal = 2.dp),
    )
}

@Composable
private fun SearchSurface(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(16.dp)
    // clip comes before background, so the fill follows the 16dp rounded shape, and the border is
    // drawn on the same shape.
    Row(
        modifier = modifier
            .wrapContentWidth()
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape)
            .then(
                if (onClick != null) {
                    // clickable sits before padding, so the padded area responds to taps too.
                    // Without a handler, as with the input card, the surface has no ripple and no
                    // click target.
                    Modifier.clickable(onClick = onClick)
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 13.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun SearchSuggestionChip(
    term: String,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // Looks the same as a history chip but has no trailing arrow.
    SearchSurface(onClick = onClick) {
        Text(
            modifier = Modifier,
            text = term,
            color = colors.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 16.sp,
        )
    }
}

@Composable
private fun SearchInputCard(
    value: String,
    placeholder: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    onSearch: () -> Unit,
) {
    val colors = AppTheme.colors
    SearchSurface(
        modifier = Modifier.fillMaxWidth(),
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            enabled = enabled,
            textStyle = androidx.compose.ui.text.TextStyle(
                color = colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 19.sp,
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            singleLine = true,
            decorationBox = { innerTextField ->
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = colors.textTertiary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 19.sp,
                    )
                }
                innerTextField()
            },
        )
        // The icon is tappable only when the field is enabled and the value has a non-space
        // character. The keyboard search action has no such check and relies on submit to drop
        // blank input.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clickable(enabled = enabled && value.isNotBlank(), onClick = onSearch),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (enabled && value.isNotBlank()) {
                    colors.textSecondary
                } else {
                    colors.textQuaternary
                },
            )
        }
    }
}

@Composable
private fun SearchHistoryChip(
    term: String,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // Text and arrow share the row with 6dp spacing, taken from SearchSurface's arrangement.
    SearchSurface(onClick = onClick) {
        Text(
            modifier = Modifier,
            text = term,
            color = colors.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 16.sp,
        )
        // The 12dp arrow uses the faintest text colour, so it reads as a hint rather than a
        // separate button. The whole chip stays the single click target.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = colors.textQuaternary,
        )
    }
}
