/*
 * Maps a list index to the content type of that item.
 */
package dev.win95.launcher.ui

class ExplorerContentItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
