package dev.win95.launcher.ui

/**
 * Default content type for the search result rows: none.
 */
internal object FindContentDefaultKey : Function1<Any?, Any?> {
    /**
     * Returns null for every input, so all result rows share one content type.
     */
    override fun invoke(it: Any?) = null
}
