package dev.win95.launcher.ui

internal class MyComputerContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Any, Any?> {
    /**
     * The boxed index is narrowed to Int before the item is looked up.
     */
    override fun invoke(idx: Any): Any? = invoke((idx as Number).toInt())
    operator fun invoke(idx: Int): Any? = contentType(items[idx])
}
