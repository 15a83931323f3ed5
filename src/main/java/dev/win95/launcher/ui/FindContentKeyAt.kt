package dev.win95.launcher.ui

import dev.win95.launcher.AppEntry

internal class FindContentKeyAt(private val key: (AppEntry) -> Any, private val items: List<AppEntry>) : Function1<Any, Any> {
    /**
     * The boxed index is narrowed to Int; an out-of-range index throws.
     */
    override fun invoke(idx: Any): Any = invoke((idx as Number).toInt())
    operator fun invoke(idx: Int): Any = key(items[idx])
}
