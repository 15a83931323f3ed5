package dev.win95.launcher.ui

/**
 * Returns null for every item, so callers get no key.
 */
object ExplorerContentNoKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
