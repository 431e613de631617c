/*
 * Draws a heading-up navigation map of one route leg around the user's position. Each onDraw reads
 * the public leg, state, after and stopNo fields and eases the displayed heading towards state's
 * heading. It then projects route points to the screen with the user fixed near the bottom centre.
 * It paints the passed part grey, the part ahead as a dark road with a dashed centre line, the
 * following route faintly, a numbered pin at the leg's last point, and the user arrow on top. Only
 * the background is drawn until leg and state are set and the leg has two or more points.
 */
package com.belrarel.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.View
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class GuideView(ctx: Context): View(ctx) {
    var leg: Leg? = null
    var state: GuideState? = null
    var after: List<Pt> = emptyList()
    var stopNo: String = ""

    private val dens = resources.displayMetrics.density
    /**
     * Displayed heading in radians, eased across frames; it is NaN until the first full frame,
     * which snaps straight to the state's heading.
     */
    private var hs = Double.NaN

    /**
     * Widths are given in dp and scaled by density; the fill paints pass 0 because their stroke
     * width is not used.
     */
    private fun paint(c: Int, w: Float, style: Paint.Style = Paint.Style.STROKE) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = c; strokeWidth = w * dens; this.style = style; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    private val pBg = paint(Color.parseColor("#F4F6F1"), 0f, Paint.Style.FILL)
    private val pRoad = paint(Color.parseColor("#1C335E"), 22f)
    private val pDone = paint(Color.parseColor("#9AA39D"), 22f)
    private val pNext = paint(Color.parseColor("#D6DEEC"), 14f)
    private val pMid = paint(Color.WHITE, 2f).apply {
        pathEffect = DashPathEffect(floatArrayOf(10 * dens, 12 * dens), 0f)
    }
    private val pPin = paint(Color.parseColor("#F2C94C"), 0f, Paint.Style.FILL)
    private val pPinEdge = paint(Color.parseColor("#17201B"), 2.5f)
    private val pNum = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#17201B"); textSize = 15f * dens; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val pMe = paint(Color.parseColor("#2F6FED"), 0f, Paint.Style.FILL)
    private val pMeEdge = paint(Color.WHITE, 3f)
    private val pArrow = paint(Color.WHITE, 0f, Paint.Style.FILL)

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        c.drawRoundRect(0f, 0f, w, h, 18f * dens, 18f * dens, pBg)
        val leg = leg ?: return
        val st = state ?: return
        if (leg.pts.size < 2) return

        // Smooth the displayed heading towards the current one along the shortest angle
        if (hs.isNaN()) hs = st.heading
        // Wrapping d into [-π, π] makes the easing take the short way round: hs 3.0 and heading
        // -3.0 give d -6.0, wrapped to about 0.28, so hs moves about 0.07 instead of swinging
        // through zero.
        var d = st.heading - hs
        while (d > Math.PI) d -= 2 * Math.PI
        while (d < -Math.PI) d += 2 * Math.PI
        hs += d * 0.25
        // The user sits at 78% of the height, and scale is pixels per metre, so a point 330 m
        // straight ahead lands 4% from the top.
        val cx = w / 2; val cy = h * 0.78f; val scale = h * 0.74f / 330.0
        // Rotating by -π/2 minus the heading turns the direction of travel to screen up; sx and sy
        // take each point relative to the user, rotate it, scale it and offset it to the user's
        // screen spot.
        val rot = -Math.PI / 2 - hs; val cr = cos(rot); val sr = sin(rot)
        fun sx(p: Pt) = (cx + ((p.x - st.x) * cr - (p.y - st.y) * sr) * scale).toFloat()
        fun sy(p: Pt) = (cy + ((p.x - st.x) * sr + (p.y - st.y) * cr) * scale).toFloat()

        val pTo = Pt(st.x, st.y)
        // Distance already covered along the leg, since left is what remains of it.
        val remDist = leg.length - st.left
        val traversed = Path(); val remaining = Path()
        traversed.moveTo(sx(leg.pts[0]), sy(leg.pts[0]))
        var dacc = 0.0; var segAtUser = false
        // Vertices whose running distance is within the covered distance extend the passed path;
        // at the first vertex beyond it, the passed path ends at the user's position and the
        // remaining path starts there, so the split falls mid-segment at the user.
        for (i in 1 until leg.pts.size) {
            dacc += hypot(leg.pts[i].x - leg.pts[i - 1].x, leg.pts[i].y - leg.pts[i - 1].y)
            if (dacc <= remDist) traversed.lineTo(sx(leg.pts[i]), sy(leg.pts[i]))
            else {
                if (!segAtUser) { traversed.lineTo(sx(pTo), sy(pTo)); remaining.moveTo(sx(pTo), sy(pTo)); segAtUser = true }
                remaining.lineTo(sx(leg.pts[i]), sy(leg.pts[i]))
            }
        }
        val dest = leg.pts.last()
        // The following route is drawn first, starting from the leg's end, so the current leg
        // paints over it.
        if (after.isNotEmpty()) {
            val p = Path(); p.moveTo(sx(dest), sy(dest))
            for (pt in after) p.lineTo(sx(pt), sy(pt)); c.drawPath(p, pNext)
        }
        c.drawPath(traversed, pDone)
        // If every vertex lies within the covered distance, no path ahead is drawn.
        if (segAtUser) { c.drawPath(remaining, pRoad); c.drawPath(remaining, pMid) }

        c.drawCircle(sx(dest), sy(dest), 17f * dens, pPin)
        c.drawCircle(sx(dest), sy(dest), 17f * dens, pPinEdge)
        // The 5.5 dp baseline offset roughly centres the 15 dp bold number vertically in the 17 dp
        // pin.
        c.drawText(stopNo, sx(dest), sy(dest) + 5.5f * dens, pNum)

        c.drawCircle(cx, cy, 16f * dens, pMe)
        c.drawCircle(cx, cy, 16f * dens, pMeEdge)
        // The arrow always points screen up, which after the rotation above is the direction of
        // travel.
        val arrow = Path()
        arrow.moveTo(cx, cy - 11f * dens)
        arrow.lineTo(cx + 8f * dens, cy + 8f * dens)
        arrow.lineTo(cx, cy + 4f * dens)
        arrow.lineTo(cx - 8f * dens, cy + 8f * dens)
        arrow.close()
        c.drawPath(arrow, pArrow)
    }
}
