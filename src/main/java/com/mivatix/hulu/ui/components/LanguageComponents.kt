/*
 * Compose building blocks for a square brand badge and two buttons that show the current app
 * language and hand taps back through a callback. Both buttons take a size and a tone enum.
 * Private composable extension getters turn these into padding, corner, font and color values
 * while composing. LoginLanguageButton draws its pill from plain modifiers rather than a Material
 * button, putting the flag glyph from languageFlag beside the language's display name.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.languageFlag
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.brandOrange

@Composable
fun DoDoLogoBadge(modifier: Modifier = Modifier) {
    // Clip comes before background so the orange fill takes the 28dp rounded shape inside the
    // fixed 84dp square.
    Box(
        modifier = modifier
            .size(84.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(brandOrange),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Do",
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

@Composable
fun LanguageSwitchButton(
    currentLanguage: AppLanguage,
    onClick: () -> Unit,
    size: LanguageButtonSize = LanguageButtonSize.Medium,
) {
    val style = size.style
    // OutlinedButton supplies its own shape and padding, so this button uses only iconSize and gap
    // from the size style. The icon has a null contentDescription, so accessibility services read
    // only the display name text.
    OutlinedButton(onClick = onClick) {
        Icon(
            imageVector = Icons.Outlined.Language,
            contentDescription = null,
            modifier = Modifier.size(style.iconSize),
        )
        Spacer(modifier = Modifier.width(style.gap))
        Text(text = currentLanguage.displayName)
    }
}

@Composable
fun LoginLanguageButton(
    currentLanguage: AppLanguage,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: LanguageButtonSize = LanguageButtonSize.Medium,
    tone: LanguageButtonTone = LanguageButtonTone.SoftOrange,
) {
    val style = size.style
    val colors = tone.colors
    // One shape value is shared by clip, border and background so the outline, fill and touch
    // bounds all follow the same corner radius.
    val shape = RoundedCornerShape(style.cornerRadius)
    // Modifier order matters here. Clip before clickable keeps the ripple inside the rounded
    // shape. Padding comes last, so the border, fill and tap area all enclose the padded content.
    Row(
        modifier = modifier
            .clip(shape)
            .border(
                border = BorderStroke(0.5.dp, colors.border),
                shape = shape,
            )
            .background(
                color = colors.container,
                shape = shape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = style.horizontalPadding, vertical = style.verticalPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The flag glyph is sized with fontSize in sp, so it scales with the user's font setting
        // like the label beside it.
        Text(
            text = languageFlag(currentLanguage),
            fontSize = style.flagSize,
        )
        Spacer(modifier = Modifier.width(style.gap))
        Text(
            text = currentLanguage.displayName,
            color = colors.content,
            fontWeight = FontWeight.Medium,
            style = style.textStyle,
        )
    }
}

private val LanguageButtonSize.style: LanguageButtonStyle
    @Composable
    get() = when (this) {
        LanguageButtonSize.Small -> LanguageButtonStyle(
            horizontalPadding = 10.dp,
            verticalPadding = 4.dp,
            gap = 3.dp,
            cornerRadius = 16.dp,
            flagSize = 14.sp,
            iconSize = 12.dp,
            textStyle = MaterialTheme.typography.labelMedium,
        )

        LanguageButtonSize.Medium -> LanguageButtonStyle(
            horizontalPadding = 12.dp,
            verticalPadding = 6.dp,
            gap = 4.dp,
            cornerRadius = 20.dp,
            flagSize = 16.sp,
            iconSize = 14.dp,
            textStyle = MaterialTheme.typography.bodyMedium,
        )
    }

/**
 * In dark theme, SoftOrange swaps its translucent orange tints (10% fill, 14% border) for the
 * theme's warm surface and border colors. OnBrand ignores the theme: it uses a 20% white wash over
 * whatever lies beneath, a transparent border and white text.
 */
private val LanguageButtonTone.colors: LanguageButtonColors
    @Composable
    get() = when (this) {
        LanguageButtonTone.SoftOrange -> LanguageButtonColors(
            container = if (AppTheme.colors.isDark) AppTheme.colors.warmSurface else brandOrange.copy(alpha = 0.10f),
            border = if (AppTheme.colors.isDark) AppTheme.colors.border else brandOrange.copy(alpha = 0.14f),
            content = AppTheme.colors.textPrimary,
        )

        LanguageButtonTone.OnBrand -> LanguageButtonColors(
            container = Color.White.copy(alpha = 0.20f),
            border = Color.Transparent,
            content = Color.White,
        )
    }
