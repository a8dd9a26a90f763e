/*
 * Renders one job in the list as a card built from small parts. CardIconButton draws the save
 * toggle and the detail arrow, CompanyLogo draws the logo with a letter fallback, and the public
 * JobTypeTagRow draws the tags. All data comes from JobPosting and AppCopy, and the card keeps no
 * state. The saved look follows isSaved, and each tap target only calls its lambda, so the caller
 * updates the list.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.SubcomposeAsyncImage

import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.JobPosting
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.brandOrange

/**
 * One job row: title with the save toggle, salary, job-type tags (jobTypeCodes after the list has
 * relabelled them), company, location and published label. A tap on the card calls onClick; the
 * trailing arrow calls onOpenDetail.
 */
@Composable
fun JobItemCard(
    job: JobPosting,
    copy: AppCopy,
    language: AppLanguage,
    isSaved: Boolean,
    onToggleSave: () -> Unit,
    onClick: () -> Unit,
    onOpenDetail: () -> Unit,
) {
    val colors = AppTheme.colors
    // Clip comes before background and clickable, so both stay inside the 14dp corners. Padding
    // comes last, so the whole card, padding included, takes the tap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the title the width left after the 8dp spacer and the 28dp save
            // button. A long title wraps to two lines and then ellipsizes, instead of pushing the
            // button off.
            Text(
                text = job.title,
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(Modifier.width(8.dp))
            // Icon, label and tint all follow isSaved. The card never flips the value itself, so
            // its look changes only when the caller passes a new isSaved after onToggleSave.
            CardIconButton(
                icon = if (isSaved) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                contentDescription = if (isSaved) copy.savedAction else copy.saveAction,
                tint = if (isSaved) brandOrange else colors.textTertiary,
                onClick = onToggleSave,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = job.salary,
            color = brandOrange,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // With no job types the row is left out, along with its gap.
        if (job.jobTypeCodes.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            JobTypeTagRow(job.jobTypeCodes)
        }
        // This gap is always present, so the company row sits the same distance below whatever
        // comes last above it.
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo is 32dp whatever its source, so rows line up whether they show an image or
            // a letter.
            CompanyLogo(url = job.companyLogo, name = job.company)
            // The column takes the space between the logo and the arrow. The location line drops
            // blank parts before joining, so a missing location shows only the published label,
            // with no stray dot.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = job.company,
                    color = colors.textPrimary,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Location and published label share one line, e.g. "Phnom Penh · 2 days ago".
                Text(
                    text = listOf(job.location, job.publishedLabel).filter { it.isNotBlank() }.joinToString(" · "),
                    color = colors.textTertiary,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The arrow has its own clickable, so a tap on it calls onOpenDetail and not the
            // card's onClick.
            CardIconButton(
                icon = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                tint = colors.textTertiary,
                onClick = onOpenDetail,
            )
        }
    }
}

/**
 * Job-type labels as small tags in one row that scrolls sideways.
 */
@Composable
fun JobTypeTagRow(tags: List<String>) {
    val colors = AppTheme.colors
    // The row scrolls with its own remembered scroll state, so tags never wrap and the scroll
    // position survives recomposition.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        tags.forEach { tag ->
            AppTag(
                text = tag,
                size = AppTagSize.Small,
                backgroundColor = colors.surfaceSecondary,
                contentColor = colors.textSecondary,
            )
        }
    }
}

/**
 * A 28dp round tap target around a 20dp icon.
 */
@Composable
private fun CardIconButton(icon: ImageVector, contentDescription: String?, tint: Color, onClick: () -> Unit) {
    // Clipped to a circle before clickable, so the ripple stays round within the 28dp target.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(imageVector = icon, contentDescription = contentDescription, modifier = Modifier.size(20.dp), tint = tint)
    }
}

/**
 * The company logo, or the company's first letter on a warm tile while it loads, fails or is
 * missing.
 */
@Composable
private fun CompanyLogo(url: String?, name: String) {
    val colors = AppTheme.colors
    // One fallback lambda serves missing, loading and failed images, so the tile looks the same in
    // all three cases.
    val fallback: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colors.warmSurface),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) on an empty name gives an empty string, leaving a blank tile.
            Text(text = name.take(1), color = brandOrange, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
    // A null or blank url never reaches Coil. SubcomposeAsyncImage composes the same fallback in
    // its loading and error slots, and ContentScale.Crop fills the 32dp square.
    if (url.isNullOrBlank()) {
        fallback()
    } else {
        SubcomposeAsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(8.dp)),
            loading = { fallback() },
            error = { fallback() },
            contentScale = ContentScale.Crop,
        )
    }
}
