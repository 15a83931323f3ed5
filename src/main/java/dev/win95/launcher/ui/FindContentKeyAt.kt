/*
 * Turns a per-entry key function into an index-based one by looking each index up in items.
 */
package dev.win95.launcher.ui

import dev.win95.launcher.AppEntry

internal class FindContentKeyAt(private val key: (AppEntry) -> Any, private val items: List<AppEntry>) : (Int) -> Any {
    /**
     * An out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
