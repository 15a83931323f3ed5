/*
 * Turns a list index into a content type by applying the item-based lambda to that item.
 */
package dev.win95.launcher.ui

import dev.win95.launcher.AppEntry

private class ProgramsBarItemContentType(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
