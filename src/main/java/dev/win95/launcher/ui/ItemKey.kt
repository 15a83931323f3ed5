package dev.win95.launcher.ui

/** Maps an item index to the key of the item at that index in [items]. */
internal class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within the captured items list; otherwise indexing throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
