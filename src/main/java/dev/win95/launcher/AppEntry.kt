package dev.win95.launcher

import android.content.ComponentName
import android.os.UserHandle
import androidx.compose.ui.graphics.ImageBitmap
import dev.win95.launcher.ui.PixelArt

/** An installed app: what it's launched with, and the icons it can be drawn with. */
data class AppEntry(
    val id: String,
    val label: String,
    val component: ComponentName,
    val pixelIcon: ImageBitmap,
    val originalIcon: ImageBitmap,
    val win95Art: PixelArt?,
    val user: UserHandle? = null
) {
    /**
     * Derived from the component, so it always matches the package the entry launches.
     */
    val pkg: String get() = component.packageName
}
