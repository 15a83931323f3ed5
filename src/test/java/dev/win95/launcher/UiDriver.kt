package dev.win95.launcher

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** Finds Compose nodes through ui-android's semantics tree and touches them as a finger would. */
object UiDriver {
    private fun find(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }

    fun rootOf(activity: Activity): ViewRootForTest = find(activity.window.decorView)!!

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /**
     * Runs pending work and a frame, then lays Compose out: it lays out when it draws, and
     * nothing draws here, so new content would keep empty bounds.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun frames(activity: Activity) {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        rootOf(activity).measureAndLayoutForTest()
        ShadowLooper.idleMainLooper()
    }

    /** Every node of the unmerged tree, in drawing order (later ones lie on top). */
    fun nodes(activity: Activity): List<SemanticsNode> {
        frames(activity)
        return all(rootOf(activity).semanticsOwner.unmergedRootSemanticsNode)
    }

    fun textOf(n: SemanticsNode): String? =
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()

    /** Every text (and content description) on screen. */
    fun texts(activity: Activity): List<String> = nodes(activity).mapNotNull { textOf(it) }

    fun has(activity: Activity, text: String) = text in texts(activity)

    /** The last drawn node showing exactly [text]. */
    fun node(activity: Activity, text: String): SemanticsNode =
        nodes(activity).lastOrNull { textOf(it) == text } ?: error("no \"$text\" on screen: ${texts(activity)}")

    /** Down at [at] (window pixels), held [holdMs], moved by [by] in ten steps, then up. */
    fun touch(activity: Activity, at: Offset, holdMs: Long = 0, by: Offset = Offset.Zero) {
        val view = rootOf(activity).view
        val loc = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at.x - loc[0]; val y = at.y - loc[1]
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        ShadowLooper.idleMainLooper()
        // Compose times a long press with two coroutine delays on real time, each resumed through
        // the main looper, so wait for real too.
        if (holdMs > 0) repeat(2) { Thread.sleep(holdMs); ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS) }
        if (by != Offset.Zero) for (i in 1..10) {
            val m = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + by.x * i / 10, y + by.y * i / 10, 0)
            view.dispatchTouchEvent(m)
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + by.x, y + by.y, 0))
        frames(activity)
    }

    fun click(activity: Activity, node: SemanticsNode) = touch(activity, node.boundsInWindow.center)

    /** A tap on the (last drawn) node showing [text]. */
    fun click(activity: Activity, text: String) = click(activity, node(activity, text))

    /** Press and hold on [text], then let go, optionally after dragging by (dx, dy) pixels. */
    fun longPress(activity: Activity, text: String, dx: Float = 0f, dy: Float = 0f) =
        touch(activity, node(activity, text).boundsInWindow.center, 800, Offset(dx, dy))

    /** Types [value] into the last text field, or the first one after the node showing [after]. */
    fun typeInto(activity: Activity, value: String, after: String? = null) {
        val order = nodes(activity)
        val fields = order.filter { it.config.contains(SemanticsActions.SetText) }
        val field = if (after == null) fields.last() else {
            val at = order.indexOfLast { textOf(it) == after }
            fields.first { order.indexOf(it) > at }
        }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        frames(activity)
    }
}
