package dev.win95.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Lambda cache for RecycleBinWindow content lambda-2 (empty-state message). */
internal object ComposableSingletonsRecycleBinWindowKt2 {
    /**
     * The blank line between paragraphs means the text takes at least three lines before any
     * wrapping. maxLines = 8 leaves room for the long second paragraph to wrap.
     */
    internal val `lambda-2`: @Composable (LazyItemScope.() -> Unit) = {
        W95Text(
            text = "The Recycle Bin is empty.\n\nFiles you delete in My Documents (or from the PC) go here. To take a shortcut off the desktop, drag it onto the Recycle Bin.",
            modifier = Modifier.padding(10.dp),
            fontSize = 13.sp,
            maxLines = 8
        )
    }
}
