/*
 * Runs MainActivity under Robolectric: the outer rule of the chain starts BackendStub and sets
 * ANDROID_ID before the compose rule launches the activity. home then waits up to 15 seconds for
 * "Cargando..." to disappear, prints the texts in the unmerged semantics tree and saves the decor
 * view as a PNG.
 */
package com.quaderia.androidtvvpn.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaderia.androidtvvpn.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start under Robolectric, which is the host here (not a test): starts the backend stand-in,
 * gives the device an ANDROID_ID, launches MainActivity as the launcher would, prints the texts
 * on screen and saves a screenshot to target/screenshots/home.png.
 * Run: mvn -q test -Dtest=RunApp
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class RunApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            BackendStub.start()
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-run")
        }
    }).around(compose)

    @Test
    fun home() {
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Cargando...").fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach { walk(it) }
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("On screen:\n" + texts.joinToString("\n") { "  $it" })

        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/home.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }
}
