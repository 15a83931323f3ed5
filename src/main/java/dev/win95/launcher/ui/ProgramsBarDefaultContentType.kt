/*
 * Gives every programs-bar item a null content type, so all items share one type.
 */
package dev.win95.launcher.ui

private object ProgramsBarDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
