/*
 * Builds an android.graphics.Path by scanning an SVG path string once from left to right. Local
 * helpers share the cursor i, and the loop tracks the current point and the start of the current
 * subpath. A command letter stays in force until the next letter, so bare numbers repeat it. An
 * unknown command or an unreadable number stops the scan, and the path built up to that point is
 * returned.
 */
package io.evvitra.support.core.designsystem

import android.graphics.Path

/**
 * Minimal SVG path d-string parser for the commands M, H, V, C (cubic
 * Bézier), L (line to) and Z. Lowercase variants are treated as relative
 * and converted using the running current point.
 */
object SVGPathParser {

    /**
     * Numbers without a new letter reuse cmd, so "L 1 2 3 4" draws two lines.
     */
    fun parse(d: String): Path {
        val p = Path()
        var x = 0f
        var y = 0f
        // Start of the current subpath, restored on Z.
        var startX = 0f
        var startY = 0f
        var i = 0

        // Only space, comma and newline count as separators.
        fun skipSeparators() {
            while (i < d.length && (d[i] == ' ' || d[i] == ',' || d[i] == '\n')) i++
        }

        // Accepts digits, at most one dot, and '-' only at the start or right after 'e'. "1.5-2"
        // gives 1.5 and then -2, and "0.5.5" gives 0.5 and then .5. With no digit, or if the text
        // fails to parse, it rewinds i and returns null.
        fun readNumber(): Float? {
            skipSeparators()
            val start = i
            var sawDot = false
            var sawDigit = false
            while (i < d.length) {
                val c = d[i]
                if (c == '-' && i != start && d[i - 1] != 'e') break
                if (c == '.') {
                    if (sawDot) break
                    sawDot = true
                } else if (c.isDigit() || c == '-' || c == 'e') {
                    if (c.isDigit()) sawDigit = true
                } else break
                i++
            }
            if (!sawDigit) {
                i = start
                return null
            }
            return d.substring(start, i).toFloatOrNull() ?: run { i = start; null }
        }

        // Starts as a blank, so a number before any letter falls to the else branch and ends the
        // parse.
        var cmd = ' '
        while (i < d.length) {
            skipSeparators()
            if (i >= d.length) break
            val ch = d[i]
            if (ch.isLetter()) {
                cmd = ch
                i++
                if (cmd == 'Z' || cmd == 'z') {
                    p.close()
                    x = startX; y = startY
                    continue
                }
            }
            val rel = cmd.isLowerCase()
            when (cmd.uppercaseChar()) {
                'M' -> {
                    val nx = readNumber() ?: break
                    val ny = readNumber() ?: break
                    val tx = if (rel) x + nx else nx
                    val ty = if (rel) y + ny else ny
                    startX = tx; startY = ty
                    p.moveTo(tx, ty)
                    x = tx; y = ty
                    // Extra coordinate pairs after a move become line segments, relative if the
                    // move was.
                    cmd = if (rel) 'l' else 'L'
                }
                'L' -> {
                    val nx = readNumber() ?: break
                    val ny = readNumber() ?: break
                    val tx = if (rel) x + nx else nx
                    val ty = if (rel) y + ny else ny
                    p.lineTo(tx, ty)
                    x = tx; y = ty
                }
                'H' -> {
                    val nx = readNumber() ?: break
                    val tx = if (rel) x + nx else nx
                    p.lineTo(tx, y)
                    x = tx
                }
                'V' -> {
                    val ny = readNumber() ?: break
                    val ty = if (rel) y + ny else ny
                    p.lineTo(x, ty)
                    y = ty
                }
                'C' -> {
                    val x1 = readNumber() ?: break
                    val y1 = readNumber() ?: break
                    val x2 = readNumber() ?: break
                    val y2 = readNumber() ?: break
                    val ex = readNumber() ?: break
                    val ey = readNumber() ?: break
                    // In a relative curve, all three points are offsets from the same start point.
                    // From (10,10), "c 0 0 5 5 10 0" ends at (20,10).
                    val tx1 = if (rel) x + x1 else x1
                    val ty1 = if (rel) y + y1 else y1
                    val tx2 = if (rel) x + x2 else x2
                    val ty2 = if (rel) y + y2 else y2
                    val tex = if (rel) x + ex else ex
                    val tey = if (rel) y + ey else ey
                    p.cubicTo(tx1, ty1, tx2, ty2, tex, tey)
                    x = tex; y = tey
                }
                else -> break
            }
        }
        return p
    }
}
