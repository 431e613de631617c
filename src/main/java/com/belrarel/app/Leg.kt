/*
 * Holds one route leg in a flat metre grid anchored at lat0/lng0 and works out where a position
 * lies along it. set cleans raw points by dropping near-duplicates and simplifying. It then fills
 * the cumulative distance table and length before finding turns, which read that table. locate
 * snaps a point to the nearest segment, weighted by expected progress, and reports distances, the
 * next turn and the segment heading; pt converts coordinates into the grid.
 */
package com.belrarel.app

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class Leg(private val lat0: Double, private val lng0: Double) {
    var pts: List<Pt> = emptyList()
    /**
     * cum[i] is the path distance from the first point to point i, so cum[0] is 0 and the last
     * entry equals length.
     */
    private var cum = DoubleArray(0)
    var length = 0.0
    var turns: List<Turn> = emptyList()

    /**
     * Equirectangular approximation: x grows east and y grows south, so 0.001° further north gives
     * a y of about -110.5 m.
     */
    fun pt(lat: Double, lng: Double) = Pt(
        (lng - lng0) * cos(Math.toRadians(lat0)) * 111_320.0,
        -(lat - lat0) * 110_540.0
    )

    fun set(raw: List<Pt>) {
        val simplified = simplify(dedupe(raw), 8.0)
        pts = simplified
        cum = DoubleArray(simplified.size)
        for (i in 1 until simplified.size) cum[i] = cum[i-1] + hypot(simplified[i].x - simplified[i-1].x, simplified[i].y - simplified[i-1].y)
        length = if (simplified.isEmpty()) 0.0 else cum[simplified.size - 1]
        turns = findTurns(simplified)
    }

    private fun dedupe(a: List<Pt>): List<Pt> {
        val out = mutableListOf<Pt>()
        // Points within 1 m of the last kept point are dropped, so repeated or jittery fixes
        // collapse into one.
        for (p in a) if (out.isEmpty() || hypot(p.x - out.last().x, p.y - out.last().y) > 1.0) out.add(p)
        return out
    }

    // Iterative Douglas-Peucker: keeps points farther than eps from the chord of their range
    private fun simplify(a: List<Pt>, eps: Double): List<Pt> {
        if (a.size < 3) return a
        val keep = BooleanArray(a.size)
        keep[0] = true; keep[a.size - 1] = true
        // Explicit stack of index ranges: each range whose farthest inner point exceeds eps is
        // split there and both halves are pushed, avoiding recursion.
        val st = mutableListOf(intArrayOf(0, a.size - 1))
        while (st.isNotEmpty()) {
            val r = st.removeAt(st.size - 1)
            // Starting md at eps keeps only points strictly farther than eps; idx -1 leaves the
            // range as a straight chord.
            var md = eps; var idx = -1
            for (i in r[0] + 1 until r[1]) {
                val d = segDist(a[i], a[r[0]], a[r[1]])[0]
                if (d > md) { md = d; idx = i }
            }
            if (idx >= 0) { keep[idx] = true; st.add(intArrayOf(r[0], idx)); st.add(intArrayOf(idx, r[1])) }
        }
        return a.filterIndexed { i, _ -> keep[i] }
    }

    // Returns the distance from q to segment ab and the projection parameter t in [0, 1]
    private fun segDist(q: Pt, a: Pt, b: Pt): DoubleArray {
        val dx = b.x - a.x; val dy = b.y - a.y
        val len2 = dx*dx + dy*dy
        // Clamping t measures distance to the segment rather than its infinite line; a zero-length
        // segment uses point a.
        val t = if (len2 == 0.0) 0.0 else max(0.0, min(1.0, ((q.x - a.x)*dx + (q.y - a.y)*dy) / len2))
        return doubleArrayOf(hypot(q.x - (a.x + dx*t), q.y - (a.y + dy*t)), t)
    }

    // Sums signed bend angles over windows of about 30 m; 40 degrees or more counts as a turn
    private fun findTurns(p: List<Pt>): List<Turn> {
        val turns = mutableListOf<Turn>()
        var i = 1
        while (i < p.size - 1) {
            // Each window starts at vertex i and takes at least one vertex, because cum[i] - dA is
            // 0 at first, so the outer loop always advances.
            val dA = cum[i]
            var sum = 0.0
            while (i < p.size - 1 && cum[i] - dA <= 30) {
                val inX = p[i].x - p[i-1].x; val inY = p[i].y - p[i-1].y
                val outX = p[i+1].x - p[i].x; val outY = p[i+1].y - p[i].y
                sum += Math.toDegrees(atan2(inX * outY - inY * outX, inX * outX + inY * outY))
                i++
            }
            // Bends of 25° and 20° within 30 m sum to 45° and record a turn at the window's start
            // distance; the flag is true for a positive sum, which in this south-pointing grid is
            // a clockwise bend.
            if (abs(sum) >= 40) turns.add(Turn(dA, sum > 0))
        }
        return turns
    }

    // Snaps q to the route, penalising jumps away from the previously known progress
    fun locate(q: Pt, lastLeft: Double): GuideState {
        // With fewer than two points there is no segment, so the state sits at q with zero
        // distances and no turn.
        if (pts.size < 2) return GuideState(0.0, 0.0, null, 0.0, q.x, q.y, 0.0)
        var best = Double.MAX_VALUE; var best_i = 0; var best_t = 0.0
        val expectedD = length - lastLeft
        for (i in 1 until pts.size) {
            val res = segDist(q, pts[i-1], pts[i])
            val dAt = cum[i-1] + (cum[i] - cum[i-1]) * res[1]
            // The penalty is 1 m per 20 m of departure from expected progress, capped at 40, and a
            // negative lastLeft turns it off. A segment 15 m away at the expected spot (cost 15)
            // beats one 0 m away but 400 m further along (cost 20).
            val cost = res[0] + if (lastLeft >= 0) minOf(40.0, abs(dAt - expectedD) / 20.0) else 0.0
            if (cost < best) { best = cost; best_i = i; best_t = res[1] }
        }
        val d = cum[best_i-1] + (cum[best_i] - cum[best_i-1]) * best_t
        val lx = pts[best_i-1].x + (pts[best_i].x - pts[best_i-1].x) * best_t
        val ly = pts[best_i-1].y + (pts[best_i].y - pts[best_i-1].y) * best_t
        // Only turns more than 4 m beyond the snapped distance count as next, so the turn just
        // reached is skipped.
        val turn = turns.firstOrNull { it.d > d + 4 }
        // Returns distance left, offset from the route, next turn or null, distance to that turn
        // (0 without one), snapped x and y, and the snapped segment's direction in radians.
        return GuideState(
            length - d,
            hypot(q.x - lx, q.y - ly),
            turn,
            if (turn == null) 0.0 else turn.d - d,
            lx,
            ly,
            atan2(pts[best_i].y - pts[best_i-1].y, pts[best_i].x - pts[best_i-1].x)
        )
    }
}
