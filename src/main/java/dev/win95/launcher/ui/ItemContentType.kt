package dev.win95.launcher.ui

/** Maps an item index to the content type of the item at that index in [items]. */
internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within the captured items list; otherwise indexing throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
