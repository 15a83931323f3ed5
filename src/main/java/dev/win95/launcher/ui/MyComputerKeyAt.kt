package dev.win95.launcher.ui

internal class MyComputerKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Any, Any> {
    /**
     * The boxed index is narrowed to Int; an out-of-range index throws.
     */
    override fun invoke(idx: Any): Any = invoke((idx as Number).toInt())
    operator fun invoke(idx: Int): Any = key(items[idx])
}
