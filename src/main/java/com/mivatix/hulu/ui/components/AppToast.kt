/*
 * Shows a custom toast: a rounded, dark, padded box with bold white centred text of at most three
 * lines, placed near the top of the screen just below the status bar. The dp helpers turn sizes
 * into pixels. A main-looper handler then cancels the toast on its own timer.
 */
package com.mivatix.hulu.ui.components

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

private const val TOAST_TOP_MARGIN_DP = 16
private const val TOAST_CORNER_RADIUS_DP = 14
private const val TOAST_HORIZONTAL_PADDING_DP = 16
private const val TOAST_VERTICAL_PADDING_DP = 12
private const val TOAST_ELEVATION_DP = 8
private const val TOAST_TEXT_SIZE_SP = 14f
private const val TOAST_MAX_LINES = 3
/**
 * These timers cancel the toast sooner than the platform's usual short and long toast lengths.
 */
private const val TOAST_SHORT_DURATION_MS = 1_200L
private const val TOAST_LONG_DURATION_MS = 2_000L

fun Context.showAppToast(message: CharSequence?, duration: Int = Toast.LENGTH_SHORT) {
    // A null, empty or whitespace-only message shows nothing, and other text is trimmed before
    // display.
    val text = message?.toString()?.trim().orEmpty()
    if (text.isEmpty()) return

    // The views are built on the application context, so they hold no reference to the caller's
    // own context.
    val appContext = applicationContext
    val root = FrameLayout(appContext).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = appContext.dpToPx(TOAST_CORNER_RADIUS_DP).toFloat()
            setColor(0xE6141414.toInt())
        }
        setPadding(
            appContext.dpToPx(TOAST_HORIZONTAL_PADDING_DP),
            appContext.dpToPx(TOAST_VERTICAL_PADDING_DP),
            appContext.dpToPx(TOAST_HORIZONTAL_PADDING_DP),
            appContext.dpToPx(TOAST_VERTICAL_PADDING_DP),
        )
        elevation = appContext.dpToPx(TOAST_ELEVATION_DP).toFloat()
    }

    val textView = TextView(appContext).apply {
        this.text = text
        setTextColor(ContextCompat.getColor(appContext, android.R.color.white))
        // The one-argument setTextSize takes scaled pixels, so the text follows the user's font
        // scale.
        setTextSize(TOAST_TEXT_SIZE_SP)
        maxLines = TOAST_MAX_LINES
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    root.addView(textView, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER,
    ))

    val toast = Toast(appContext).apply {
        this.duration = duration
        view = root
        // The top offset is the status bar height plus 16 dp. At density 2 with a 48 px bar, that
        // is 48 + 32 = 80 px.
        setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, appContext.statusBarHeightPx() + appContext.dpToPx(TOAST_TOP_MARGIN_DP))
    }
    toast.show()

    // Any duration other than LENGTH_LONG, including a raw millisecond count, uses the short
    // timer.
    Handler(Looper.getMainLooper()).postDelayed({
        toast.cancel()
    }, if (duration == Toast.LENGTH_LONG) TOAST_LONG_DURATION_MS else TOAST_SHORT_DURATION_MS)
}

/**
 * Rounds to the nearest pixel. For example, 14 dp at density 2.75 is 38.5, which rounds to 39.
 */
private fun Context.dpToPx(value: Int): Int =
    (value * resources.displayMetrics.density).roundToInt()

private fun Context.statusBarHeightPx(): Int {
    // getIdentifier returns 0 when the platform has no such dimension, and then no status bar
    // offset is added.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}

/**
 * The plain form of [showAppToast] for callers that hold the context as a value. The JVM name
 * keeps it apart from the extension, which compiles to the same signature.
 */
@JvmName("showAppToastFor")
fun showAppToast(context: Context, message: CharSequence?, duration: Int = Toast.LENGTH_SHORT) =
    context.showAppToast(message, duration)
