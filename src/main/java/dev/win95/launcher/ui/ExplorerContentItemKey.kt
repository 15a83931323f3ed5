/*
 * Adapts a per-file key function into a key lookup by index over items.
 */
package dev.win95.launcher.ui

import java.io.File

class ExplorerContentItemKey(
    private val key: (File) -> Any,
    private val items: List<File>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
