package dev.win95.launcher

import kotlin.math.roundToInt

/**
 * Pure reflow/recovery logic for the desktop icon grid.
 *
 * Coordinates are (col,row); cells are packed into Long keys for the
 * occupancy sets.
 */
object DesktopGrid {
    /** Packs (col,row) into one Long: col in the high word, row in the low word. */
    fun cellKey(col: Int, row: Int): Long =
        (row.toLong() and 0xFFFFFFFFL) or (col.toLong() shl 32)

    /** First free cell scanning columns left→right, rows top→bottom (for new
     *  and auto-placed icons), or null when the screen is full. */
    fun firstFree(cols: Int, rows: Int, taken: Set<Long>): Pair<Int, Int>? {
        for (c in 0 until cols) for (r in 0 until rows)
            if (cellKey(c, r) !in taken) return c to r
        return null
    }

    /**
     * Ties go to the first cell in column-major scan order. With no free cell, the anchor is
     * returned even though it is taken.
     */
    fun nearestFree(col: Int, row: Int, cols: Int, rows: Int, taken: Set<Long>): Pair<Int, Int> {
        var best: Pair<Int, Int>? = null
        var bestD = Int.MAX_VALUE
        for (c in 0 until cols) for (r in 0 until rows) {
            if (cellKey(c, r) in taken) continue
            val d = (c - col) * (c - col) + (r - row) * (r - row)
            if (d < bestD) { bestD = d; best = c to r }
        }
        // All full: hand back the anchor rather than dropping the icon.
        return best ?: (col to row)
    }

    /**
     * Rebuild cell assignments after the window grid went prevCols×prevRows →
     * cols×rows. Never loses an icon and never overlaps:
     *  1. an icon with a saved cell keeps it when that cell is still free
     *     inside the new grid;
     *  2. everything else claims space by proportional anchor (columns
     *     scaled horizontally, bottom half anchored to the bottom edge) →
     *     nearest free cell.
     * Offscreen icons (col < 0) stay offscreen. Full screen: the icon keeps
     * its stale cell, never silently off the surface.
     */
    fun carry(
        slots: List<DesktopSlot>,
        prevCols: Int,
        prevRows: Int,
        cols: Int,
        rows: Int,
        saved: Map<String, Pair<Int, Int>>,
    ): List<DesktopSlot> {
        val taken = HashSet<Long>()
        val placed = HashMap<String, DesktopSlot>()

        // Saved hints inside the new grid are applied first, even for slots whose current col is
        // negative.
        for (s in slots) {
            val hint = saved[s.id] ?: continue
            if (hint.first < 0 || hint.first >= cols || hint.second < 0 || hint.second >= rows) continue
            // When two slots share a hint, the earlier slot in the list keeps the cell.
            if (taken.add(cellKey(hint.first, hint.second)))
                placed[s.id] = DesktopSlot(s.id, hint.first, hint.second)
        }
        for (s in slots) {
            if (s.id in placed) continue
            if (s.col < 0) continue // offscreen stays offscreen
            // With prevCols 5 and cols 9, col 2 becomes 2·8/4 = 4. A prevCols of 1 or less maps to
            // 0, which avoids dividing by zero.
            val targetCol =
                if (prevCols <= 1) 0 else (s.col.toFloat() * (cols - 1) / (prevCols - 1)).roundToInt()
            // The bottom half keeps its distance from the bottom edge: with prevRows 10 and rows
            // 6, row 7 becomes 3.
            val targetRow =
                if (s.row * 2 >= prevRows) rows - (prevRows - s.row) else s.row
            // Requires cols and rows of at least 1, or coerceIn throws.
            val (c, r) = nearestFree(
                targetCol.coerceIn(0, cols - 1), targetRow.coerceIn(0, rows - 1),
                cols, rows, taken,
            )
            // On a full grid the returned anchor is already taken, so the slot keeps its old cell.
            if (taken.add(cellKey(c, r))) placed[s.id] = DesktopSlot(s.id, c, r)
        }
        // Full screen (or offscreen): carry the stale cell instead of losing it.
        return slots.map { placed[it.id] ?: it }
    }
}
