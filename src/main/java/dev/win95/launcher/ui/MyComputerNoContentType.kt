package dev.win95.launcher.ui

/**
 * Default content type for the My Computer grid items: none.
 */
internal object MyComputerNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all grid items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
