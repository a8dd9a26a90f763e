/*
 * Turns avatar images into JPEG files in the app cache and returns each one as a FileProvider
 * content URI under the authority of the package name plus ".fileprovider". One function only
 * reserves a destination URI for a crop step, and one decodes a preview capped at 2048 pixels on
 * the longer side. Another writes a bitmap it is given, and another decodes, downscales to 1080
 * pixels and recompresses for upload. All of them run on the IO dispatcher. A failed compression
 * throws IllegalStateException with a localized message from CoreFallbacks.
 */
package com.mivatix.hulu.core.file

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.core.content.FileProvider
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.app.CoreFallbacks
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Cap on the longer side for upload images; the shorter side scales in proportion.
 */
private const val AVATAR_MAX_SIZE = 1080
private const val AVATAR_COMPRESS_QUALITY = 82
private const val AVATAR_PREVIEW_MAX_SIZE = 2048

/**
 * Only the cache directory is ensured here; the JPEG file itself is not created, so the URI points
 * at a file that something else must write.
 */
suspend fun createAvatarCropDestinationUri(context: Context): Uri {
    return withContext(Dispatchers.IO) {
        val file = File(context.cacheDir, "avatar-crop-${UUID.randomUUID()}.jpg").apply {
            parentFile?.mkdirs()
        }
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }
}

suspend fun decodeAvatarPreviewBitmap(
    context: Context,
    sourceUri: Uri
): Bitmap = withContext(Dispatchers.IO) {
    val source = ImageDecoder.createSource(context.contentResolver, sourceUri)
    ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
        decoder.isMutableRequired = false
        val width = info.size.width
        val height = info.size.height
        val maxSize = max(width, height)
        // For example, 4000x3000 gives a scale of 0.512 and decodes at 2048x1536; images at or
        // under 2048 keep their native size, and coerceAtLeast(1) stops a very thin side from
        // rounding to zero.
        if (maxSize > AVATAR_PREVIEW_MAX_SIZE) {
            val scale = AVATAR_PREVIEW_MAX_SIZE.toFloat() / maxSize.toFloat()
            decoder.setTargetSize(
                (width * scale).roundToInt().coerceAtLeast(1),
                (height * scale).roundToInt().coerceAtLeast(1)
            )
        }
    }
}

suspend fun saveAvatarBitmap(
    context: Context,
    bitmap: Bitmap,
    language: AppLanguage,
    quality: Int = AVATAR_COMPRESS_QUALITY
): Uri = withContext(Dispatchers.IO) {
    val fallback = CoreFallbacks.of(language)
    val destination = File(context.cacheDir, "avatar-crop-${UUID.randomUUID()}.jpg").apply {
        parentFile?.mkdirs()
    }
    // If compress returns false, check throws after use closes the stream, but the file already
    // opened in the cache is left behind.
    destination.outputStream().use { output ->
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
            fallback.saveAvatarFailed
        }
        output.flush()
    }
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", destination)
}

suspend fun compressAvatarImage(
    context: Context,
    sourceUri: Uri,
    language: AppLanguage
): Uri = withContext(Dispatchers.IO) {
    val fallback = CoreFallbacks.of(language)
    val source = ImageDecoder.createSource(context.contentResolver, sourceUri)
    val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
        decoder.isMutableRequired = false
        val width = info.size.width
        val height = info.size.height
        val maxSize = max(width, height)
        // For example, 1920x1080 gives a scale of 0.5625, so the height becomes 607.5, which
        // rounds to 608.
        if (maxSize > AVATAR_MAX_SIZE) {
            val scale = AVATAR_MAX_SIZE.toFloat() / maxSize.toFloat()
            decoder.setTargetSize(
                (width * scale).roundToInt().coerceAtLeast(1),
                (height * scale).roundToInt().coerceAtLeast(1)
            )
        }
    }
    val destination = File(context.cacheDir, "avatar-upload-${UUID.randomUUID()}.jpg").apply {
        parentFile?.mkdirs()
    }

    destination.outputStream().use { output ->
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, AVATAR_COMPRESS_QUALITY, output)) {
            fallback.compressAvatarFailed
        }
        output.flush()
    }
    // The decoded bitmap is local and never returned, so it is released here once the stream has
    // closed.
    bitmap.recycle()

    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", destination)
}
