package dev.win95.launcher.ui

/**
 * Default content type for the My Computer grid items: none.
 */
internal object MyComputerDefaultKey : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all grid items share one content type.
     */
    override fun invoke(it: Any?) = null
}
