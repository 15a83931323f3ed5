package dev.win95.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Contents for the Recycle Bin window: button labels and the empty-state message. */
internal object RecycleBinContents {
    /**
     * This is a separate instance from Explorer's "Allow" label, and changing one does not change
     * the other.
     */
    internal val allowLabel: @Composable (BoxScope.() -> Unit) = {
        W95Text("Allow")
    }

    /**
     * The blank line between paragraphs means the text takes at least three lines before any
     * wrapping. maxLines = 8 leaves room for the long second paragraph to wrap.
     */
    internal val emptyBinMessage: @Composable (LazyItemScope.() -> Unit) = {
        W95Text(
            text = "The Recycle Bin is empty.\n\nFiles you delete in My Documents (or from the PC) go here. To take a shortcut off the desktop, drag it onto the Recycle Bin.",
            modifier = Modifier.padding(10.dp),
            fontSize = 13.sp,
            maxLines = 8
        )
    }

    /**
     * Uses 13 sp, the same size as the empty-state message.
     */
    internal val emptyBinButtonLabel: @Composable (BoxScope.() -> Unit) = {
        W95Text("Empty Recycle Bin", fontSize = 13.sp)
    }
}

/**
 * Empty body: when passed as Box content, it draws nothing inside the box.
 */
internal val emptyBoxContent: @Composable BoxScope.() -> Unit = { }

/**
 * LazyItemScope receiver makes this lazy-list item content; the empty body emits no UI.
 */
internal val emptyItemContent: @Composable LazyItemScope.() -> Unit = { }

/**
 * Empty Box content like emptyBoxContent, but a distinct value with its own callers.
 */
internal val otherEmptyBoxContent: @Composable BoxScope.() -> Unit = { }
