package dev.win95.launcher.ui

/** Default per-item function for the lazy `items` call: always returns null. */
internal object NullKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to its default, position-based key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
