/*
 * Shows a full-screen black editor where the user pans and pinch-zooms a picture under a fixed
 * square frame, then confirms a crop. A LaunchedEffect decodes the picture at sourceUri into a
 * preview Bitmap, and the loading flag, error text and bitmap it sets choose what the body shows.
 * Once the picture is shown, gestures update userScale and imageOffset, with clampOffset keeping
 * the square covered. Each composition packs these values and the layout sizes into an
 * AvatarCropState, which SideEffect publishes. Confirm passes that state's cropToUri result to
 * onConfirm in a coroutine, and isCropping blocks gestures and both buttons until it finishes.
 */
package com.mivatix.hulu.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivatix.hulu.core.file.decodeAvatarPreviewBitmap
import com.mivatix.hulu.ui.app.AppLanguage
import com.mivatix.hulu.ui.theme.ApplySystemBars
import kotlinx.coroutines.launch
import kotlin.math.max

@Composable
fun AvatarCropScreen(
    sourceUri: Uri,
    language: AppLanguage,
    title: String,
    cancelLabel: String,
    confirmLabel: String,
    loadFailedMessage: String,
    cropFailedMessage: String,
    onCancel: () -> Unit,
    onConfirm: (Uri) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    // Every state here is remembered with sourceUri as key, so a new source drops the old bitmap,
    // zoom, offset and crop state rather than carrying them over.
    var loadedBitmap by remember(sourceUri) { mutableStateOf<Bitmap?>(null) }
    var isLoading by remember(sourceUri) { mutableStateOf(true) }
    var isCropping by remember(sourceUri) { mutableStateOf(false) }
    var errorMessage by remember(sourceUri) { mutableStateOf<String?>(null) }
    // Starting at the minimum scale with a zero offset shows the picture centered and exactly
    // covering the square.
    var userScale by remember(sourceUri) { mutableStateOf(AVATAR_MIN_SCALE) }
    var imageOffset by remember(sourceUri) { mutableStateOf(Offset.Zero) }
    // Stays null until a bitmap has been composed at least once, and confirm is disabled while it
    // is null.
    var cropState by remember(sourceUri) { mutableStateOf<AvatarCropState?>(null) }

    // Runs again only when sourceUri changes. On a decode failure the bitmap stays null, and the
    // body then shows the failure's message, or loadFailedMessage when the exception has none.
    LaunchedEffect(sourceUri) {
        isLoading = true
        errorMessage = null
        val bitmap = runCatching {
            decodeAvatarPreviewBitmap(context, sourceUri)
        }.getOrElse { failure ->
            errorMessage = failure.message ?: loadFailedMessage
            null
        }
        loadedBitmap = bitmap
        isLoading = false
    }

    ApplySystemBars(
        statusBarColor = Color.Black,
        darkStatusBarIcons = false,
        navigationBarColor = Color.Black,
        darkNavigationBarIcons = false,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 14.dp),
        ) {
            // Cancel stops responding while a crop runs, so this button cannot leave the screen
            // mid-crop.
            Text(
                text = cancelLabel,
                color = Color.White,
                fontSize = 16.sp,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .noRippleClickable(!isCropping, onCancel),
            )

            Text(
                text = title,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.Center),
            )

            Box(
                modifier = Modifier.align(Alignment.CenterEnd),
            ) {
                if (isCropping) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // Requires a published cropState as well as a finished load, so tapping before
                    // the picture has been laid out does nothing.
                    val confirmEnabled = cropState != null && !isLoading && !isCropping
                    Text(
                        text = confirmLabel,
                        color = if (loadedBitmap != null && !isLoading) Color.White else Color.White.copy(alpha = 0.5f),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.noRippleClickable(confirmEnabled) {
                            // Uses the state captured at tap time; gestures are ignored from here
                            // on because isCropping is set before the coroutine starts.
                            val stateValue = cropState ?: return@noRippleClickable
                            isCropping = true
                            scope.launch {
                                // Errors from cropToUri or from onConfirm land in the bottom
                                // message line instead of propagating, and isCropping is cleared
                                // in both outcomes so the button returns.
                                runCatching {
                                    onConfirm(stateValue.cropToUri(context, language))
                                }.onFailure { failure ->
                                    errorMessage = failure.message ?: cropFailedMessage
                                }
                                isCropping = false
                            }
                        },
                    )
                }
            }
        }

        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .navigationBarsPadding(),
            contentAlignment = Alignment.Center,
        ) {
            val bitmap = loadedBitmap
            when {
                isLoading -> {
                    CircularProgressIndicator(
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                }

                bitmap == null -> {
                    Text(
                        text = errorMessage ?: loadFailedMessage,
                        color = Color.White.copy(alpha = 0.82f),
                        fontSize = 14.sp,
                    )
                }

                else -> {
                    val containerWidthPx = with(density) { maxWidth.toPx() }
                    val containerHeightPx = with(density) { maxHeight.toPx() }
                    // The square is the shorter side of the area minus 48 dp. For example, 1080 by
                    // 1920 px at density 3 gives 1080 - 144 = 936 px. It is clamped at zero for
                    // tiny layouts.
                    val cropSizePx = (minOf(containerWidthPx, containerHeightPx) - with(density) { 48.dp.toPx() }).coerceAtLeast(0f)
                    val cropSize = with(density) { cropSizePx.toDp() }
                    // Cover scaling: the larger ratio makes the shorter bitmap side match the
                    // square. A 2000 by 1000 bitmap with a 900 px square gives max(0.45, 0.9) =
                    // 0.9, so it is laid out as 1800 by 900 with 450 px of overhang on each side.
                    // A zero square falls back to 1 instead of a zero-sized image.
                    val baseScale = remember(bitmap, cropSizePx) {
                        if (cropSizePx <= 0f) {
                            1f
                        } else {
                            max(cropSizePx / bitmap.width, cropSizePx / bitmap.height)
                        }
                    }
                    // Converted to dp only because requiredSize takes Dp. Back in pixels they
                    // equal bitmap size times baseScale, which is the size clampOffset and the
                    // crop state assume.
                    val imageWidth = with(density) { (bitmap.width * baseScale).toDp() }
                    val imageHeight = with(density) { (bitmap.height * baseScale).toDp() }

                    // requiredSize lets the image outgrow this box, and clipToBounds keeps the
                    // overflow from drawing over the top bar.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clipToBounds()
                            .pointerInput(bitmap, cropSizePx, isCropping) {
                                detectTransformGestures { _, pan, zoom, _ ->
                                    if (isCropping) return@detectTransformGestures
                                    // Zoom multiplies the current scale, so two 2x pinches give
                                    // 4x. The result is held between AVATAR_MIN_SCALE and
                                    // AVATAR_MAX_SCALE, and rotation and the gesture centroid are
                                    // ignored.
                                    val nextScale = (userScale * zoom).coerceIn(AVATAR_MIN_SCALE, AVATAR_MAX_SCALE)
                                    // The offset is clamped against the new scale before that
                                    // scale is stored, so zooming out pulls the picture back and
                                    // no empty band opens inside the square.
                                    imageOffset = clampOffset(
                                        bitmap = bitmap,
                                        baseScale = baseScale,
                                        cropSize = cropSizePx,
                                        raw = imageOffset + pan,
                                        userScale = nextScale,
                                    )
                                    userScale = nextScale
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // FillBounds stretches the bitmap to requiredSize. Both sides use the same
                        // baseScale, so the aspect ratio is kept.
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .requiredSize(imageWidth, imageHeight)
                                .graphicsLayer {
                                    // Scale and translation are applied only in the graphics
                                    // layer, so gestures never trigger a relayout. The layer
                                    // scales about its center, so the picture's center sits at the
                                    // square's center plus imageOffset, which is the geometry
                                    // clampOffset models.
                                    scaleX = userScale
                                    scaleY = userScale
                                    translationX = imageOffset.x
                                    translationY = imageOffset.y
                                },
                            contentScale = ContentScale.FillBounds,
                        )

                        CropMaskOverlay(
                            cropSize = cropSize,
                        )

                        // Rebuilt on each composition of this scope. Because the scope reads
                        // userScale and imageOffset, every gesture step produces a fresh snapshot.
                        val nextCropState = AvatarCropState(
                            bitmap = bitmap,
                            viewportWidthPx = containerWidthPx,
                            viewportHeightPx = containerHeightPx,
                            cropSizePx = cropSizePx,
                            baseScale = baseScale,
                            userScale = userScale,
                            imageOffset = imageOffset,
                        )
                        // Publishing in SideEffect writes cropState only after the composition is
                        // applied, so the confirm handler sees the values of the frame on screen.
                        SideEffect {
                            cropState = nextCropState
                        }
                    }
                }
            }
        }

        // Shows load and crop failures below the picture area; blank messages are hidden.
        errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
            Text(
                text = message,
                color = Color.White.copy(alpha = 0.82f),
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp),
            )
        }
    }
}

/**
 * Dims everything outside a centered square of cropSize and outlines that square in white. The
 * Canvas and the outline box are both centered in the same full-size Box, so the hole and the
 * frame line up with the square used by the gesture math.
 */
@Composable
private fun CropMaskOverlay(
    cropSize: Dp,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Canvas(
            modifier = Modifier.fillMaxSize(),
        ) {
            val cropPx = cropSize.toPx()
            // With a 1080 px wide canvas and a 936 px square, left is 72 and right is 1008, which
            // leaves 72 px strips on both sides.
            val left = (size.width - cropPx) / 2f
            val top = (size.height - cropPx) / 2f
            val right = left + cropPx
            val bottom = top + cropPx
            val overlay = Color.Black.copy(alpha = 0.58f)

            // The strips above and below span the full width; the left and right ones fill the
            // height between them.
            drawRect(
                color = overlay,
                topLeft = Offset.Zero,
                size = Size(size.width, top),
            )
            drawRect(
                color = overlay,
                topLeft = Offset(0f, top),
                size = Size(left, cropPx),
            )
            drawRect(
                color = overlay,
                topLeft = Offset(right, top),
                size = Size(size.width - right, cropPx),
            )
            drawRect(
                color = overlay,
                topLeft = Offset(0f, bottom),
                size = Size(size.width, size.height - bottom),
            )
        }

        Box(
            modifier = Modifier
                .size(cropSize)
                .border(1.5.dp, Color.White),
        )
    }
}

// Clickable without ripple indication; leaves the modifier unchanged when disabled.
private fun Modifier.noRippleClickable(
    enabled: Boolean,
    onClick: () -> Unit,
): Modifier {
    // Returning the receiver adds no clickable at all, so a disabled control has no click handling
    // and no click action for accessibility.
    if (!enabled) {
        return this
    }
    return clickable(
        interactionSource = MutableInteractionSource(),
        indication = null,
        onClick = onClick,
    )
}

/**
 * Limits a translation so that the picture, scaled and centered at the offset, still covers a
 * centered square of side cropSize. The room on each axis is half of that axis's overhang.
 */
private fun clampOffset(
    bitmap: Bitmap,
    baseScale: Float,
    cropSize: Float,
    raw: Offset,
    userScale: Float,
): Offset {
    val scaledWidth = bitmap.width * baseScale * userScale
    val scaledHeight = bitmap.height * baseScale * userScale
    // A 1800 by 900 image at userScale 1 with a 900 px square gives maxDx 450 and maxDy 0, so
    // vertical panning is locked. At userScale 2 the values are 1350 and 450. The floor of zero
    // keeps the coerceIn range valid, because coerceIn throws when its minimum exceeds its
    // maximum.
    val maxDx = ((scaledWidth - cropSize) / 2f).coerceAtLeast(0f)
    val maxDy = ((scaledHeight - cropSize) / 2f).coerceAtLeast(0f)
    return Offset(
        x = raw.x.coerceIn(-maxDx, maxDx),
        y = raw.y.coerceIn(-maxDy, maxDy),
    )
}

/**
 * A lower bound of 1 stops zooming out below cover scale, so the square never shows empty space.
 */
private const val AVATAR_MIN_SCALE = 1f
/**
 * Caps zoom at six times cover scale.
 */
private const val AVATAR_MAX_SCALE = 6f
/**
 * Declared internal, unlike the two scale limits, so other code in the module can read it.
 */
internal const val AVATAR_OUTPUT_SIZE = 1080
