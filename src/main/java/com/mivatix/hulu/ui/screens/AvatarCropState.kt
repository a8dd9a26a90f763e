package com.mivatix.hulu.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import com.mivatix.hulu.core.file.saveAvatarBitmap
import com.mivatix.hulu.ui.app.AppLanguage
import kotlin.math.roundToInt

internal data class AvatarCropState(
    val bitmap: Bitmap,
    val viewportWidthPx: Float,
    val viewportHeightPx: Float,
    val cropSizePx: Float,
    val baseScale: Float,
    val userScale: Float,
    val imageOffset: Offset
) {
    suspend fun cropToUri(context: Context, language: AppLanguage): Uri {
        val imageWidth = bitmap.width * baseScale * userScale
        val imageHeight = bitmap.height * baseScale * userScale
        // The image is centered in the viewport, then shifted by the drag offset.
        val imageLeft = viewportWidthPx / 2f - imageWidth / 2f + imageOffset.x
        val imageTop = viewportHeightPx / 2f - imageHeight / 2f + imageOffset.y
        val cropLeftOnViewport = viewportWidthPx / 2f - cropSizePx / 2f
        val cropTopOnViewport = viewportHeightPx / 2f - cropSizePx / 2f
        // Map the centered square crop window from viewport space into bitmap pixels.
        val sourceLeft = ((cropLeftOnViewport - imageLeft) / imageWidth * bitmap.width)
            .coerceIn(0f, bitmap.width.toFloat())
        val sourceTop = ((cropTopOnViewport - imageTop) / imageHeight * bitmap.height)
            .coerceIn(0f, bitmap.height.toFloat())
        // Scale is uniform, so width alone converts the crop size. For example, a 2000 px bitmap
        // drawn 1000 px wide maps a 300 px crop to 600 source pixels, clamped to stay inside the
        // bitmap.
        val sourceSize = (cropSizePx / imageWidth * bitmap.width)
            .coerceAtLeast(1f)
            .coerceAtMost(bitmap.width - sourceLeft)
            .coerceAtMost(bitmap.height - sourceTop)
        // The origin is floored: with a rounded size it then stays inside the bitmap.
        val cropped = Bitmap.createBitmap(
            bitmap,
            sourceLeft.toInt(),
            sourceTop.toInt(),
            sourceSize.roundToInt().coerceAtLeast(1),
            sourceSize.roundToInt().coerceAtLeast(1)
        )
        // Output is always 1080×1080. An exact-size crop is reused without copying.
        val output = if (cropped.width == AVATAR_OUTPUT_SIZE && cropped.height == AVATAR_OUTPUT_SIZE) {
            cropped
        } else {
            Bitmap.createScaledBitmap(cropped, AVATAR_OUTPUT_SIZE, AVATAR_OUTPUT_SIZE, true)
        }
        // A crop of the whole bitmap may be the source itself, which the screen still shows.
        if (output != cropped && cropped != bitmap) {
            cropped.recycle()
        }
        // Output, unless it is the shown source, is recycled even when saving throws.
        return try {
            saveAvatarBitmap(context, output, language)
        } finally {
            if (output != bitmap) output.recycle()
        }
    }
}
