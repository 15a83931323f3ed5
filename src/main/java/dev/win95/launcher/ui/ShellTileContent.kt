/*
 * Holds one tile's settings in an object that can be called like a composable lambda taking a
 * Composer and an Int change mask. Each call passes every stored field to shellTileContent, in
 * declaration order.
 */
package dev.win95.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * The fields are set once at construction, so every call passes the same values.
 */
class ShellTileContent(
    @JvmField val text: String,
    @JvmField val modifier: Modifier,
    @JvmField val art: PixelArt,
    @JvmField val width: Float,
    @JvmField val height: Float,
    @JvmField val color: Long,
    @JvmField val enabled: Boolean,
    @JvmField val selected: Boolean,
    @JvmField val pressed: Boolean,
    @JvmField val focused: Boolean,
    @JvmField val onClick: () -> Unit,
    @JvmField val scale: Int,
    @JvmField val padding: Int,
    @JvmField val spacing: Int
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // The arguments are positional, so their order must match shellTileContent's parameters.
    // composer and changed go last and are passed on unchanged.
    shellTileContent(
        text,
        modifier,
        art,
        width,
        height,
        color,
        enabled,
        selected,
        pressed,
        focused,
        onClick,
        scale,
        padding,
        spacing,
        composer,
        changed
    )
  }
}
