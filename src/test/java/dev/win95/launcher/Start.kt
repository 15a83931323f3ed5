package dev.win95.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start in its host: `mvn -q test -Dtest=Start`. Runs the real MainActivity under
 * Robolectric with a few installed apps and shared storage, writes what the screen shows to
 * target/screen.png and prints the desktop's icons and open windows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {
    @Test
    fun run() {
        val (activity, vm) = Host.start()
        Host.settle { vm.desktop.count { it.col >= 0 } >= vm.desktop.size && vm.desktop.size > 4 }
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screen.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Desktop icons:")
        vm.desktop.forEach { println("  ${vm.labelOf(it.id)}  (col ${it.col}, row ${it.row})") }
        println("Open windows:")
        vm.windows.forEach { println("  ${it.kind.title}" + if (it.minimized) " (minimized)" else "") }
        println("Screenshot: ${out.absolutePath}")
    }
}
