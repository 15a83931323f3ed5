/*
 * Draws Win95-style shell widgets in Compose: beveled borders, text, buttons, a text field, radio
 * and checkbox rows, draggable windows and popup menus. drawBevel paints the edge lines, and
 * Modifier.bevel adds a fill and insets content by the rim width; the controls build on that.
 * Pressed state comes from a remembered MutableInteractionSource collected as state, which flips a
 * bevel from raised to sunken instead of showing a ripple. Fixed colours come from W95, while the
 * title gradient and highlight come from LocalW95Theme. W95MenuList turns MenuEntry values into
 * MenuRow or MenuSeparatorLine and closes the menu before running an item's action.
 */
package dev.win95.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.win95.launcher.MenuEntry
import dev.win95.launcher.MenuItem
import dev.win95.launcher.MenuSeparator

/** The active shell theme (title bar gradient and highlight colours). */
val LocalW95Theme: ProvidableCompositionLocal<W95Theme> = compositionLocalOf { W95Theme() }

// ═════════════════════════════ Beveled surfaces ══════════════════════════

/**
 * The Win95 3D border. With [thin] = false this draws the double-line rim;
 * [thin] draws a single-line outline.
 */
fun DrawScope.drawBevel(raised: Boolean, thin: Boolean = false) {
    // Every edge line is t (one dp in pixels) thick. Top and left lines stop t short, so the
    // bottom and right lines, drawn later across the full length, own the top-right and
    // bottom-left corners; with w=100px and t=2px the top line covers x 0..98 and the right line
    // covers x 98..100.
    val t = 1.dp.toPx()
    val w = size.width
    val h = size.height
    // A single ring where raised puts white at top-left and shadow at bottom-right; sunken swaps
    // the two.
    if (thin) {
        val tl = if (raised) W95.white else W95.shadow
        val br = if (raised) W95.shadow else W95.white
        drawRect(tl, Offset.Zero, Size(w - t, t))
        drawRect(tl, Offset.Zero, Size(t, h - t))
        drawRect(br, Offset(0f, h - t), Size(w, t))
        drawRect(br, Offset(w - t, 0f), Size(t, h))
        return
    }
    // An outer ring plus a ring inset by t. Raised reads white/light at top-left and black/shadow
    // at bottom-right; sunken reverses the depth with shadow/black at top-left and white/light at
    // bottom-right.
    val outerTl = if (raised) W95.white else W95.shadow
    val outerBr = if (raised) W95.black else W95.white
    val innerTl = if (raised) W95.light else W95.black
    val innerBr = if (raised) W95.shadow else W95.light
    drawRect(outerTl, Offset.Zero, Size(w - t, t))
    drawRect(outerTl, Offset.Zero, Size(t, h - t))
    drawRect(outerBr, Offset(0f, h - t), Size(w, t))
    drawRect(outerBr, Offset(w - t, 0f), Size(t, h))
    // The inner lines sit one t inside the outer ones, so the inner top ends where the inner right
    // begins; with w=100px and t=2px the inner top spans x 2..96 and the inner right spans x
    // 96..98.
    drawRect(innerTl, Offset(t, t), Size(w - 3 * t, t))
    drawRect(innerTl, Offset(t, t), Size(t, h - 3 * t))
    drawRect(innerBr, Offset(t, h - 2 * t), Size(w - 2 * t, t))
    drawRect(innerBr, Offset(w - 2 * t, t), Size(t, h - 2 * t))
}

/** Fills with [fill] (if non-null), draws the bevel, and insets content by the border width. */
fun Modifier.bevel(
    raised: Boolean = true,
    thin: Boolean = false,
    fill: Color? = W95.face,
): Modifier = this
    .drawBehind {
        // The fill goes down first so the bevel lines paint over it; a null fill draws no
        // background. The padding after drawBehind (2dp for the double rim, 1dp for the thin one)
        // equals the rim width, so content never covers the border.
        if (fill != null) drawRect(fill)
        drawBevel(raised, thin)
    }
    .padding(if (thin) 1.dp else 2.dp)

/** The dotted focus rectangle Win95 drew inside focused controls. */
fun Modifier.focusDots(color: Color = W95.black): Modifier = this.drawBehind {
    // The outline is inset 3dp on every side, and the dash pattern of t on and t off alternates
    // single-dp dots.
    val t = 1.dp.toPx()
    val pad = 3.dp.toPx()
    drawRect(
        color, Offset(pad, pad), Size(size.width - 2 * pad, size.height - 2 * pad),
        style = Stroke(width = t, pathEffect = PathEffect.dashPathEffect(floatArrayOf(t, t)))
    )
}

// ════════════════════════════════ Text ═══════════════════════════════════

/** Shell text in the W95 font, single-line and ellipsized by default. */
@Composable
fun W95Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = W95.black,
    fontSize: TextUnit = 14.sp,
    bold: Boolean = false,
    maxLines: Int = 1,
    textAlign: TextAlign = TextAlign.Start,
    highlighted: Boolean = false,
) {
    // Highlighting replaces the colour with white on the theme highlight, and text past maxLines
    // is always cut with an ellipsis.
    BasicText(
        text = text,
        modifier = if (highlighted) modifier.background(LocalW95Theme.current.highlight) else modifier,
        style = TextStyle(
            color = if (highlighted) W95.white else color,
            fontSize = fontSize,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            fontFamily = W95.font,
            textAlign = textAlign
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines
    )
}

// ═══════════════════════════════ Controls ════════════════════════════════

/** Raised beveled button whose content shifts down-right while pressed. */
@Composable
fun W95Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isDefault: Boolean = false,
    minWidth: Dp = 84.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // Presses are tracked through this button's own interaction source; with indication set to
    // null, the only visual feedback is the bevel flip and the content shift.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // A disabled button never draws as pressed, even if a press is reported.
    val down = pressed && enabled
    // Order matters: clickable comes before bevel, so the tap area includes the rim, and the bevel
    // comes before the inner padding, so the padding sits inside the border.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = minWidth, minHeight = 34.dp)
            .then(
                if (isDefault) Modifier.border(1.dp, W95.black) else Modifier
            )
            .padding(1.dp) // the default-button ring sits outside the bevel
            .clickable(
                interactionSource = source, indication = null, enabled = enabled, onClick = onClick
            )
            .bevel(raised = !down)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        // The 1dp shift right and down while held pairs with the sunken bevel to give the pressed
        // look.
        Box(
            modifier = Modifier.offset(x = if (down) 1.dp else 0.dp, y = if (down) 1.dp else 0.dp),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}

/** Inset text field (white, sunken bevel) with Done mapped to [onDone]. */
@Composable
fun W95TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    onDone: (() -> Unit)? = null,
) {
    // A sunken white box with padding inside the bevel, so the text stays clear of the rim.
    Box(
        modifier = modifier
            .bevel(raised = false, fill = W95.white)
            .padding(horizontal = 4.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The keyboard shows a Done action that calls onDone only when it is given, and singleLine
        // keeps Enter from adding a newline.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = W95.black, fontSize = 15.sp, fontFamily = W95.font),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
            singleLine = true,
            cursorBrush = SolidColor(W95.black)
        )
    }
}

/** Classic radio row: white ring, filled black dot when [selected]. */
@Composable
fun W95Radio(
    selected: Boolean,
    label: String,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole row is the tap target, and it calls onSelect without toggling; the caller decides
    // which option is selected.
    val source = remember { MutableInteractionSource() }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(interactionSource = source, indication = null, onClick = onSelect)
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Canvas(Modifier.size(16.dp)) {
            // The radius is half the shorter side: on the 16dp canvas r is 8dp, the ring stroke is
            // 1.5dp, and the selected dot is 0.42r, about 3.4dp.
            val r = size.minDimension / 2f
            drawCircle(W95.white, r)
            drawCircle(W95.shadow, r, style = Stroke(1.dp.toPx() * 1.5f))
            if (selected) drawCircle(W95.black, r * 0.42f)
        }
        Spacer(Modifier.width(8.dp))
        W95Text(label, fontSize = 14.sp)
    }
}

/** Classic checkbox row: sunken white box with a hand-drawn check. */
@Composable
fun W95Checkbox(
    checked: Boolean,
    label: String,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val source = remember { MutableInteractionSource() }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(interactionSource = source, indication = null) { onCheckedChange(!checked) }
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .bevel(raised = false, fill = W95.white),
            contentAlignment = Alignment.Center
        ) {
            if (checked) {
                // The check runs through (0, h/2), (0.4w, h) and (w, 0); on the 10dp canvas that
                // is (0,5), (4,10) and (10,0) in dp, drawn 2dp thick.
                Canvas(Modifier.size(10.dp)) {
                    val sw = 2.dp.toPx()
                    drawLine(
                        W95.black,
                        Offset(0f, size.height * 0.5f),
                        Offset(size.width * 0.4f, size.height),
                        strokeWidth = sw
                    )
                    drawLine(
                        W95.black,
                        Offset(size.width * 0.4f, size.height),
                        Offset(size.width, 0f),
                        strokeWidth = sw
                    )
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        // The weight takes the rest of the row, so a long label wraps up to three lines beside the
        // box instead of pushing it off.
        W95Text(label, fontSize = 14.sp, maxLines = 3, modifier = Modifier.weight(1f))
    }
}

// ═══════════════════════════════ Windows ═════════════════════════════════

/** Raised window frame with a draggable gradient title bar and min/close title buttons. */
@Composable
fun W95Window(
    title: String,
    icon: PixelArt,
    active: Boolean,
    onClose: () -> Unit,
    onMinimize: () -> Unit,
    onTitleDrag: (Offset) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // pointerInput(Unit) never restarts, so the drag handler reads the latest onTitleDrag through
    // this state instead of holding the first lambda it captured.
    val latestDrag by rememberUpdatedState(onTitleDrag)
    val theme = LocalW95Theme.current
    // An inactive window draws a grey gradient in place of the theme's title colours.
    val barColors = if (active) listOf(theme.titleStart, theme.titleEnd)
    else listOf(W95.shadow, Color(0xFFB5B5B5))
    Column(
        modifier = modifier.bevel(raised = true).padding(1.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
                .background(Brush.horizontalGradient(barColors))
                .pointerInput(Unit) {
                    // Each callback passes only the movement since the previous event, and
                    // consuming the change keeps other handlers from also acting on the drag.
                    detectDragGestures { change, drag ->
                        change.consume()
                        latestDrag(drag)
                    }
                }
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PixelIcon(icon, size = 20.dp)
            Spacer(Modifier.width(6.dp))
            W95Text(
                title, color = W95.white, bold = true, modifier = Modifier.weight(1f)
            )
            // The minimize glyph is a 10x2dp black bar.
            TitleButton(onClick = onMinimize) {
                Box(
                    Modifier
                        .size(10.dp, 2.dp)
                        .background(W95.black)
                )
            }
            Spacer(Modifier.width(2.dp))
            TitleButton(onClick = onClose) {
                W95Text("✕", color = W95.black, bold = true, fontSize = 11.sp)
            }
        }
        // The caller's content is laid out in a column padded 8dp inside the frame.
        Column(
            modifier = Modifier.padding(8.dp),
            content = content
        )
    }
}

@Composable
private fun TitleButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    // Same pressed-state pattern as W95Button, but with a fixed 30x26dp size, no disabled state
    // and no content shift.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    Box(
        modifier = Modifier
            .size(30.dp, 26.dp)
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .bevel(raised = !pressed),
        contentAlignment = Alignment.Center
    ) { content() }
}

// ═══════════════════════════════ Menus ═══════════════════════════════════

/** The cascade arrow drawn Win95-style (flat triangle). */
@Composable
fun SubmenuArrow(color: Color) {
    Canvas(Modifier.size(7.dp, 11.dp)) {
        // A right-pointing triangle from the top-left corner to the middle of the right edge and
        // back to the bottom-left corner.
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(size.width, size.height / 2f)
            lineTo(0f, size.height)
            close()
        }
        drawPath(path, color)
    }
}

/** Sunken/lifted separator bar used between menu groups. */
@Composable
fun MenuSeparatorLine() {
    // A shadow line above a white line, each 1dp, gives a grooved divider.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp, vertical = 3.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(W95.shadow)
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(W95.white)
        )
    }
}

/** One menu row; highlighted while pressed or [active], greyed out when disabled. */
@Composable
fun MenuRow(
    label: String,
    modifier: Modifier = Modifier,
    art: PixelArt? = null,
    iconSize: Dp = 20.dp,
    height: Dp = 38.dp,
    fontSize: TextUnit = 15.sp,
    bold: Boolean = false,
    enabled: Boolean = true,
    showArrow: Boolean = false,
    active: Boolean = false,
    onTap: () -> Unit,
) {
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // A disabled row never highlights, even when active.
    val hot = (pressed || active) && enabled
    val highlight = LocalW95Theme.current.highlight
    // Disabled text stays grey whatever the press or active state is.
    val textColor = when {
        !enabled -> W95.shadow
        hot -> W95.white
        else -> W95.black
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(if (hot) highlight else W95.face)
            .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onTap)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and its gap are skipped entirely when art is null, so label text starts at the
        // padding edge.
        if (art != null) {
            PixelIcon(art, size = iconSize)
            Spacer(Modifier.width(10.dp))
        }
        W95Text(
            label, color = textColor, fontSize = fontSize, bold = bold,
            modifier = Modifier.weight(1f)
        )
        // The arrow takes the label colour, so it turns white or grey with the text.
        if (showArrow) {
            Spacer(Modifier.width(12.dp))
            SubmenuArrow(color = textColor)
        }
    }
}

/** The popup list of menu entries (IntrinsicSize so it hugs its content). */
@Composable
fun W95MenuList(
    entries: List<MenuEntry>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 40.dp,
) {
    Column(
        modifier = modifier
            .width(IntrinsicSize.Max)
            .defaultMinSize(minWidth = 190.dp)
            .bevel(raised = true)
    ) {
        entries.forEach { entry ->
            when (entry) {
                is MenuItem -> MenuRow(
                    label = entry.label, art = entry.icon,
                    bold = entry.bold, enabled = entry.enabled,
                    height = height
                ) {
                    // The menu is dismissed before the item's action runs, so the action runs
                    // after the popup has been asked to close.
                    onDismiss()
                    entry.action()
                }

                // Separators become a divider with no tap handling.
                MenuSeparator -> MenuSeparatorLine()
            }
        }
    }
}
