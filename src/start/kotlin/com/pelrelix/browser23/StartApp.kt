package com.pelrelix.browser23

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.pelrelix.browser23.stubs.HostRunner
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric hosts the real App and MainActivity (HostRunner first starts the backend
 * stand-in), startup runs until the new-tab page has its tiles, then the texts on screen are
 * printed and the screen is written to target/start.png. Run by `mvn -Pstart test`, not by `mvn test`.
 */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var texts = emptyList<String>()
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            texts = roots().flatMap { textsOf(it) }
            if (texts.any { it.startsWith("Play23") } && (activity.application as App).enrollGate.isCompleted) break
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        texts = roots().flatMap { textsOf(it) }
        println("== Browser23 on screen ==")
        texts.forEach { println(it) }

        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (root in roots()) {
            canvas.save()
            canvas.translate((decor.width - root.width) / 2f, (decor.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        val out = File(System.getProperty("start.png", "target/start.png"))
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen written to ${out.absolutePath} (${decor.width}x${decor.height}) ==")
    }

    /** Every window's root view: the activity first, then dialogs over it. */
    private fun roots(): List<View> {
        val wm = WindowManagerGlobal.getInstance()
        return wm.viewRootNames.mapNotNull { wm.getRootView(it) }.filter { it.width > 0 }
    }

    private fun textsOf(view: View): List<String> {
        val found = mutableListOf<RootForTest>()
        fun walk(v: View) {
            if (v is RootForTest) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return found.flatMap { root ->
            root.measureAndLayoutForTest()
            root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it?.takeIf(String::isNotBlank)) }
            }
        }
    }
}
