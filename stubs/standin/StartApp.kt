// The app's host on this machine, beside the store's stand-in: Robolectric launches MainActivity
// the way a launcher does, against StoreStandIn, waits for the home list, prints the screen's
// text and writes a screenshot to target/start.png. Run by the README's start command.
package standin

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.jaltenex.store.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        launch(compose).close()
    }

    companion object {
        /** Starts the stand-in and the app; returns once the home list shows the store's apps. */
        fun launch(compose: ComposeTestRule): ActivityScenario<MainActivity> {
            StoreStandIn.start()
            val app = ActivityScenario.launch(MainActivity::class.java)
            compose.waitUntil(30_000) { nodes(compose).any { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("app_") == true } }
            compose.waitForIdle()
            nodes(compose).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.forEach { println(it.text) }
            val shot = File("target/start.png")
            app.onActivity { a ->
                val view = a.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: ${shot.absolutePath}")
            return app
        }

        private fun nodes(compose: ComposeTestRule): List<SemanticsNode> =
            compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { listOf(it) + it.all() }

        private fun SemanticsNode.all(): List<SemanticsNode> = children.flatMap { listOf(it) + it.all() }
    }
}
