/*
 * Checks that AvatarCropState.cropToUri completes when the crop window covers the whole photo, or
 * ends a fraction of a pixel past its edge. It also checks that cropping the whole photo leaves
 * the source bitmap unrecycled.
 */
package com.mivatix.hulu.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import com.mivatix.hulu.ui.app.AppLanguage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AvatarCropStateTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds a solid blue size×size ARGB_8888 bitmap.
     */
    private fun photo(size: Int) = Bitmap.createBitmap(IntArray(size * size) { Color.BLUE }, size, size, Bitmap.Config.ARGB_8888)

    @Test
    fun windowsAtThePhotosEdgesAreCropped() = runBlocking {
        // An unzoomed square photo fills the crop square, so the crop is the whole bitmap that the
        // screen still shows.
        val square = photo(400)
        AvatarCropState(square, 400f, 700f, 400f, 1f, 1f, Offset.Zero).cropToUri(context, AppLanguage.ENGLISH)
        assertFalse(square.isRecycled)
        // Dragged half a pixel, the window starts at x 0.5 and its size is cut to the 999.5 pixels
        // left: it still lies inside the photo.
        AvatarCropState(photo(1000), 1000f, 1000f, 1000f, 1f, 1f, Offset(-0.5f, 0f)).cropToUri(context, AppLanguage.ENGLISH)
        // Makes the runBlocking block, and so the test method, return Unit, as JUnit needs a void
        // test method.
        Unit
    }
}
