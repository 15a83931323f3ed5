package dev.win95.launcher.ui

/**
 * Default content type for the search result rows: none.
 */
internal object FindContentNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every input, so all result rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
