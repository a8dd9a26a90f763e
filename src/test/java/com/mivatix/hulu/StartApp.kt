/*
 * Launches MainActivity once against StandInBackend and lets it settle. It then renders the window
 * into a bitmap saved as a PNG and writes every non-root node's text, one per line. When
 * start.user is set and not blank, StandInRule saves a session so the app starts signed in.
 * GraphicsMode NATIVE makes Robolectric really draw, so the PNG holds pixels.
 */
package com.mivatix.hulu

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: runs MainActivity under Robolectric against the stand-in backend and
 * writes what it shows to target/start/screen.png and its visible texts to target/start/texts.txt.
 * With -Dstart.user=NAME the app starts with a saved session of that user.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInRule(System.getProperty("start.user")?.ifBlank { null })).around(rule)

    @Test
    fun start() {
        rule.waitForIdle()
        // A fixed real-time pause lets network replies arrive; the second waitForIdle lets the UI
        // compose from them.
        Thread.sleep(1500)
        rule.waitForIdle()
        val out = File("target/start").apply { mkdirs() }
        // captureToImage() waits for a frame callback Robolectric never sends: draw the window instead.
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out width and height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = rule.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        File(out, "texts.txt").writeText(texts.joinToString("\n"))
        println("start: wrote ${out.absolutePath}/screen.png and texts.txt")
    }
}
