/*
 * A function object that gives every item, whatever its value, a null content type, for Explorer's
 * list.
 */
package dev.win95.launcher.ui

object ExplorerContentNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
