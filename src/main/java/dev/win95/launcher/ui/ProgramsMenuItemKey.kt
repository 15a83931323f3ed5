/*
 * Maps an index to a key through the item stored there. Compose lazy lists expect those keys to be
 * unique.
 */
package dev.win95.launcher.ui

import dev.win95.launcher.AppEntry

private class ProgramsMenuItemKey(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
