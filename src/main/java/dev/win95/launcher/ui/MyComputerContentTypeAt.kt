package dev.win95.launcher.ui

internal class MyComputerContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The item is looked up by its index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
