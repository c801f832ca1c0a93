/*
 * Lays out Tile children in one of three arrangements. A two-tile call fills the stage with the
 * local tile as a corner picture-in-picture; a spotlight puts one large tile beside a side or
 * bottom strip; otherwise tiles form an even grid. onMeasure and onLayout both call layoutBoxes
 * for the same size, and the box at index i belongs to the child at index i. Changing pinnedKey or
 * insets requests a new layout pass.
 */
package com.brarerel.app

import android.content.Context
import android.view.ViewGroup

/**
 * Custom layout that places [Tile] children in a responsive grid, with an optional "pinned"
 * tile (by key, else a shared screen) occupying most of the area and the rest in a strip.
 * Falls back to an even grid otherwise.
 */
class TileGrid(context: Context) : ViewGroup(context) {
    /**
     * About 6dp between tiles and around the content edge.
     */
    private val gap = (6 * resources.displayMetrics.density).toInt()
    var pinnedKey: String? = null
        set(value) { field = value; requestLayout() }
    var insets: IntArray = intArrayOf(0, 0, 0, 0) // left, top, right, bottom
        set(value) { field = value; requestLayout() }

    val tiles: List<Tile>
        get() = (0 until childCount).map { getChildAt(it) as Tile }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Takes the full size the parent offers, whatever the spec mode.
        setMeasuredDimension(w, h)
        val boxes = layoutBoxes(w, h)
        tiles.forEachIndexed { i, tile ->
            val b = boxes[i]
            tile.measure(
                MeasureSpec.makeMeasureSpec((b[2] - b[0]).coerceAtLeast(0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((b[3] - b[1]).coerceAtLeast(0), MeasureSpec.EXACTLY),
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val boxes = layoutBoxes(r - l, b - t)
        tiles.forEachIndexed { i, tile ->
            val box = boxes[i]
            tile.layout(box[0], box[1], box[2], box[3])
        }
    }

    /** Compute bounding boxes for each child in [0,w]×[0,h]. */
    private fun layoutBoxes(w: Int, h: Int): List<IntArray> {
        val tiles = this.tiles
        val n = tiles.size
        if (n == 0) return emptyList()
        // Content area, shrunk by the insets.
        val left = insets[0] + gap
        val top = insets[1] + gap
        val right = w - insets[2] - gap
        val bottom = h - insets[3] - gap
        // Clamped to 1 so the content size stays positive when the insets exceed the view.
        val cw = (right - left).coerceAtLeast(1)
        val ch = (bottom - top).coerceAtLeast(1)
        val landscape = w > h
        val boxes = MutableList(n) { intArrayOf(0, 0, 0, 0) } // l,t,r,b

        // --- Pinned / spotlight layout ---
        // Spotlight an explicit pin, else an active screen-share when there are at least two tiles.
        val pinIndex = tiles.indexOfFirst { it.key == pinnedKey }
            .takeIf { it >= 0 }
            ?: tiles.indexOfFirst { it.isScreen }.takeIf { it >= 0 && n > 1 }
        // A one-on-one call fills the whole stage; the local preview floats as a self-view PiP.
        if (pinIndex == null && n == 2) {
            val locals = tiles.count { it.isLocal }
            if (locals == 1) {
                val loc = tiles.indexOfFirst { it.isLocal }
                val rem = 1 - loc
                // The remote tile ignores insets and gap and fills the view, while the local one
                // sits in the inset content corner. Portrait 1080×1920: pw=324, so the
                // picture-in-picture is 324×432 at the bottom right.
                boxes[rem] = intArrayOf(0, 0, w, h)
                val pw = (minOf(w, h) * 0.30f).toInt()
                val (tw, th) = if (landscape) pw * 4 / 3 to pw else pw to pw * 4 / 3
                boxes[loc] = intArrayOf(right - tw, bottom - th, right, bottom)
                return boxes
            }
        }
        // A pin with a single tile falls through to the grid.
        if (pinIndex != null && n > 1) {
            val others = (0 until n).filter { it != pinIndex }
            val stripSize = (minOf(cw, ch) * 0.24f).toInt()
            if (landscape) {
                boxes[pinIndex] = intArrayOf(left, top, right - stripSize - gap, bottom)
                // Strip tiles split the free length but are capped at 3/4 of the strip thickness.
                // Portrait with cw=1000, ch=1800, gap=12 and three others: stripSize=240, and
                // (1000-24)/3=325 is capped to 180, giving 180×240 tiles packed from the start
                // edge.
                val each = ((ch - gap * (others.size - 1)) / others.size).coerceAtMost(stripSize * 3 / 4)
                others.forEachIndexed { k, idx ->
                    val y = top + k * (each + gap)
                    boxes[idx] = intArrayOf(right - stripSize, y, right, y + each)
                }
            } else {
                boxes[pinIndex] = intArrayOf(left, top, right, bottom - stripSize - gap)
                val each = ((cw - gap * (others.size - 1)) / others.size).coerceAtMost(stripSize * 3 / 4)
                others.forEachIndexed { k, idx ->
                    val x = left + k * (each + gap)
                    boxes[idx] = intArrayOf(x, bottom - stripSize, x + each, bottom)
                }
            }
            return boxes
        }

        // --- Even grid ---
        val targetAspect = if (landscape) 4f / 3f else 3f / 4f // visual w/h per tile
        var bestCols = 1; var bestScore = -1f
        for (cols in 1..n) {
            val rows = kotlin.math.ceil(n.toDouble() / cols).toInt()
            // Tile width is the smaller of the column width and the width the row height allows at
            // the target aspect. The area of that box scores the column count, and strict > keeps
            // the fewest columns on a tie. Landscape n=3, cw=1200, ch=700, gap=12: one column
            // scores about 67,700, two about 157,800, three about 115,200, so two columns win.
            val tW = ((cw - (cols - 1) * gap) / cols.toFloat()).let { minOf(it, (ch - (rows - 1) * gap) / rows.toFloat() * targetAspect) }
            val tH = tW / targetAspect
            val score = tW * tH
            if (score > bestScore) { bestScore = score; bestCols = cols }
        }
        val cols = bestCols
        val rows = kotlin.math.ceil(n.toDouble() / cols).toInt()
        // Tiles then fill the whole cell, so the aspect ratio only picks the column count and is
        // not kept.
        val tileW = ((cw - (cols - 1) * gap) / cols)
        val tileH = ((ch - (rows - 1) * gap) / rows)
        for (i in 0 until n) {
            val row = i / cols
            val col = i % cols
            // Only the last row can be short, and its tiles are centered. In the example above,
            // the lone third tile is 594 wide and starts (1200-594)/2=303 px in.
            val inRow = if (row == rows - 1) n - row * cols else cols
            val rowW = inRow * tileW + (inRow - 1) * gap
            val x0 = left + (cw - rowW) / 2 + col * (tileW + gap)
            val y0 = top + row * (tileH + gap)
            boxes[i] = intArrayOf(x0, y0, x0 + tileW, y0 + tileH)
        }
        return boxes
    }
}
