package dev.win95.launcher.ui

import dev.win95.launcher.AppEntry

internal class FindContentContentTypeAt(private val contentType: (AppEntry) -> Any?, private val items: List<AppEntry>) : (Int) -> Any? {
    /**
     * The item is looked up by its index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
