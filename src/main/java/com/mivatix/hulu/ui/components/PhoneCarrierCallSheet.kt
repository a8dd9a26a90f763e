package com.mivatix.hulu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.SubcomposeAsyncImage

import com.mivatix.hulu.core.jobs.ContactPhoneOperatorItem
import com.mivatix.hulu.core.phone.KhmerCarrierKind
import com.mivatix.hulu.core.phone.detectKhmerCarrier
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.theme.textMuted

/**
 * Shows a modal bottom sheet with one tappable row per phone entry. Each row dials its number
 * trimmed of surrounding whitespace. The header close button, a scrim tap, back and a swipe down
 * all reach the same onDismiss, so the caller owns closing. The sheet never hides itself after a
 * dial; the caller decides whether onDial also dismisses it. An empty entries list still shows the
 * header above an empty padded column.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhoneCarrierCallSheet(
    entries: List<ContactPhoneOperatorItem>,
    copy: AppCopy,
    onDismiss: () -> Unit,
    onDial: (phone: String) -> Unit
) {
    // The sheet opens fully expanded with no drag handle. material3 1.3 has no switch to turn
    // swiping off, and a swipe down also ends in onDismissRequest, as do a scrim tap and back.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Only the top corners are rounded, since the bottom edge of the sheet meets the bottom of the
    // screen.
    val shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        sheetMaxWidth = 560.dp,
        shape = shape,
        containerColor = Color.White,
        tonalElevation = 0.dp,
        scrimColor = Color.Black.copy(alpha = 0.45f),
        dragHandle = null
    ) {
        Column(Modifier.fillMaxWidth()) {
            ContactModalHeader(
                title = copy.detailPhoneCarrierTitle,
                closeA11y = copy.detailPhoneModalCloseA11y,
                onClose = onDismiss
            )
            // navigationBarsPadding comes after the 18 dp bottom padding, so the last row keeps
            // its gap above the system navigation bar as well.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp)
                    .padding(bottom = 18.dp)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The remember is keyed on both onDial and item. A new callback or a changed entry
                // in the same position rebuilds the lambda, so the row never dials a stale number.
                entries.forEach { item ->
                    val onRowDial = remember(onDial, item) {
                        { onDial(item.phoneNumber.trim()) }
                    }
                    PhoneCarrierOptionRow(
                        item = item,
                        copy = copy,
                        onDial = onRowDial
                    )
                }
            }
        }
    }
}

/**
 * The whole row is one click target. The orange call pill below only looks like a button and has
 * no handler of its own, so a tap anywhere on the row calls onDial.
 */
@Composable
private fun PhoneCarrierOptionRow(
    item: ContactPhoneOperatorItem,
    copy: AppCopy,
    onDial: () -> Unit
) {
    // The number is trimmed once here and used both for carrier detection and for the visible
    // text. What is shown therefore matches what the sheet passes to onDial.
    val num = item.phoneNumber.trim()
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Color(0xFFECECEC), RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(onClick = onDial)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PhoneEntryLeading(
            operatorIconUrl = item.operatorIconUrl,
            phoneNumber = num,
            unknownContentDescription = copy.detailPhoneUnknownOperatorA11y
        )
        // weight(1f) gives the number all the width left between the 44 dp badge and the pill of
        // at least 72 dp. Long values wrap to at most four lines instead of pushing the pill off
        // the row.
        Text(
            text = num,
            modifier = Modifier.weight(1f),
            color = Color(0xFF222222),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Start,
            lineHeight = 18.sp,
            maxLines = 4
        )
        // defaultMinSize keeps the pill at least 72 dp wide, but it still grows for longer call
        // labels. Its height stays fixed at 36 dp.
        Box(
            Modifier
                .defaultMinSize(minWidth = 72.dp)
                .height(36.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFFFF7A1A))
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                copy.detailPhoneModalCallCta,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Picks the leading badge for a row. If there is a remote operator icon URL it is loaded, and
 * otherwise the badge drawn from the number's detected carrier is shown. The drawn badge also
 * fills the image's loading and error slots, so a failed load looks the same as having no URL.
 */
@Composable
private fun PhoneEntryLeading(
    operatorIconUrl: String?,
    phoneNumber: String,
    unknownContentDescription: String
) {
    // Detection runs again only when the trimmed number changes, not on every recomposition.
    val kind = remember(phoneNumber) { detectKhmerCarrier(phoneNumber) }
    val gradient = carrierGradientColors(kind)
    val logoText = carrierLogoText(kind)
    // A blank or whitespace-only URL counts as missing. For example, "  " trims to "", takeIf
    // turns that into null, and the row falls through to the drawn badge.
    val url = operatorIconUrl?.trim()?.takeIf { it.isNotEmpty() }
    if (url != null) {
        // A loaded icon gets no content description. Only the fallback badge for an Unknown
        // carrier is given one, through the takeIf in each slot.
        SubcomposeAsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp)),
            loading = {
                OperatorLogoBadge(
                    gradientColors = gradient,
                    logoText = logoText,
                    unknownContentDescription = unknownContentDescription.takeIf { kind == KhmerCarrierKind.Unknown }
                )
            },
            error = {
                OperatorLogoBadge(
                    gradientColors = gradient,
                    logoText = logoText,
                    unknownContentDescription = unknownContentDescription.takeIf { kind == KhmerCarrierKind.Unknown }
                )
            },
            contentScale = ContentScale.Crop
        )
    } else {
        OperatorLogoBadge(
            gradientColors = gradient,
            logoText = logoText,
            unknownContentDescription = unknownContentDescription.takeIf { kind == KhmerCarrierKind.Unknown }
        )
    }
}

@Composable
private fun ContactModalHeader(
    title: String,
    closeA11y: String,
    onClose: () -> Unit
) {
    // The 52 dp side padding on the title covers the close button's 18 dp end padding plus its 32
    // dp width. This keeps centred text clear of the button on both sides.
    Box(
        Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 52.dp, top = 18.dp, end = 52.dp, bottom = 10.dp),
            color = Color(0xFF222222),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        // clickable comes after clip, so the touch ripple stays inside the 32 dp circle.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 18.dp, end = 18.dp)
                .size(32.dp)
                .clip(CircleShape)
                .background(Color(0xFFF5F5F5))
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = closeA11y,
                modifier = Modifier.size(18.dp),
                tint = textMuted
            )
        }
    }
}

/**
 * The content description is set only when a non-null string is passed. Callers pass one only for
 * KhmerCarrierKind.Unknown, so known-carrier badges get none.
 */
@Composable
private fun OperatorLogoBadge(
    gradientColors: List<Color>,
    logoText: String,
    unknownContentDescription: String?
) {
    Box(
        Modifier
            .size(44.dp)
            .then(
                if (unknownContentDescription != null) {
                    Modifier.semantics { contentDescription = unknownContentDescription }
                } else {
                    Modifier
                }
            )
            .clip(RoundedCornerShape(12.dp))
            .drawBehind {
                // The brush is built inside drawBehind so it uses the actual drawn size. It runs
                // diagonally from the top-left corner to the bottom-right corner of the 44 dp box.
                val gradient = Brush.linearGradient(
                    colors = gradientColors,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, size.height)
                )
                // The 12 dp corner radius matches the clip shape above, so the painted gradient
                // and the clipped outline line up.
                drawRoundRect(
                    brush = gradient,
                    topLeft = Offset.Zero,
                    size = size,
                    cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx())
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = logoText,
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The when has no else branch, so adding a kind to KhmerCarrierKind stops this from compiling
 * until that kind gets a colour pair. Each pair is ordered lighter first and darker second, which
 * is the order the badge gradient draws them.
 */
private fun carrierGradientColors(kind: KhmerCarrierKind): List<Color> {
    return when (kind) {
        KhmerCarrierKind.Cellcard -> listOf(Color(0xFF0B63CE), Color(0xFF0A4DA0))
        KhmerCarrierKind.Metfone -> listOf(Color(0xFF11A24A), Color(0xFF0E7D39))
        KhmerCarrierKind.Smart -> listOf(Color(0xFF10A4A2), Color(0xFF0E7E7C))
        KhmerCarrierKind.Unknown -> listOf(Color(0xFF9E9E9E), Color(0xFF757575))
    }
}

/**
 * Returns the short label drawn in the middle of the badge. Unknown carriers show "?", the same
 * case that receives the accessibility description.
 */
private fun carrierLogoText(kind: KhmerCarrierKind): String {
    return when (kind) {
        KhmerCarrierKind.Cellcard -> "CC"
        KhmerCarrierKind.Metfone -> "MF"
        KhmerCarrierKind.Smart -> "SM"
        KhmerCarrierKind.Unknown -> "?"
    }
}
