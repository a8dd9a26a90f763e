/*
 * Collects fixed ARGB colours for the employer screens in one shared object, grouped into brand,
 * background, text, divider, status and accent tones.
 */
package com.mivatix.hulu.ui.employer

import androidx.compose.ui.graphics.Color

object EmployerPmColors {
    val primary = Color(0xFFFF6A00)
    val primarySoft = Color(0xFFFF8A3D)
    val bg = Color(0xFFF6F6F7)
    val bgAlt = Color(0xFFF5F6F8)
    val card = Color(0xFFFFFFFF)

    val text = Color(0xFF1F2937)
    val textDark = Color(0xFF222222)
    val sub = Color(0xFF6B7280)
    val subAlt = Color(0xFF777777)

    val line = Color(0xFFECECEC)
    val unreadBg = Color(0xFFFFF9F5)
    val tabInactive = Color(0xFFA8B0BD)

    val danger = Color(0xFFD4380D)
    val success = Color(0xFF389E0D)
    val pending = Color(0xFFD48806)
    val offlineBlue = Color(0xFF1D39C4)

    val chipBg = Color(0xFFFFF2E8)
    /**
     * Same hue as primary but with a low alpha byte, so it tints whatever lies beneath instead of
     * covering it.
     */
    val iconSoftBg = Color(0x1AFF6A00)
    val emptyIconBg = Color(0xFFFFF3EB)
    val mapFallback = Color(0xFFF2F2F2)
}
