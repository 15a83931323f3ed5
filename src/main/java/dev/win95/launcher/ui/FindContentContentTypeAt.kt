package dev.win95.launcher.ui

import dev.win95.launcher.AppEntry

internal class FindContentContentTypeAt(private val contentType: (AppEntry) -> Any?, private val items: List<AppEntry>) : Function1<Any, Any?> {
    /**
     * The boxed index is narrowed to Int before the item is looked up.
     */
    override fun invoke(idx: Any): Any? = invoke((idx as Number).toInt())
    operator fun invoke(idx: Int): Any? = contentType(items[idx])
}
