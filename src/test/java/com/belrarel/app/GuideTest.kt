/*
 * Checks Leg, the route model, and GuideView, which draws it, on routes given directly in metres
 * with y growing southward, so north is negative y. Leg.set reduces raw points to the corners of
 * the path and derives its length and turns. Leg.locate snaps a position onto the path and reports
 * distance left, sideways offset, heading and the next turn.
 */
package com.belrarel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// Route guidance on a route of our own: 200 m north, then 150 m east.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GuideTest {
    private fun route(): Leg {
        val leg = Leg(28.6, 77.2)
        // 21 points from (0,0) to (0,-200), then 15 more to (150,-200). The straight runs must
        // collapse to the three corner points checked below.
        val raw = (0..20).map { Pt(0.0, -10.0 * it) } + (1..15).map { Pt(10.0 * it, -200.0) }
        leg.set(raw)
        return leg
    }

    @Test fun lengthTurnsAndSnappedPosition() {
        val leg = route()
        assertEquals(3, leg.pts.size)
        assertEquals(350.0, leg.length, 1e-6)
        assertEquals(1, leg.turns.size)
        assertEquals(200.0, leg.turns[0].d, 1e-6)
        assertTrue("north then east is a right turn", leg.turns[0].right)

        // (5,-100) lies 5 m east of the first segment, so it snaps to (0,-100). That gives 100 m
        // to the turn, 100 + 150 = 250 m left and a heading of -π/2 along negative y.
        val st = leg.locate(Pt(5.0, -100.0), -1.0)
        assertEquals(250.0, st.left, 1e-6)
        assertEquals(5.0, st.off, 1e-6)
        assertEquals(0.0, st.x, 1e-6); assertEquals(-100.0, st.y, 1e-6)
        assertEquals(100.0, st.turnIn, 1e-6)
        assertEquals(-Math.PI / 2, st.heading, 1e-6)

        // Past the turn nothing is left to turn; within 4 m of it the turn counts as reached.
        assertNull(leg.locate(Pt(100.0, -195.0), 250.0).turn)
        // (0,-197) is 3 m before the corner, inside the 4 m reach.
        assertNull(leg.locate(Pt(0.0, -197.0), 250.0).turn)
    }

    @Test fun gentleBendsAndShortRoutes() {
        val leg = Leg(28.6, 77.2)
        // 0.001 degrees north is 110.54 m up the screen.
        assertEquals(-110.54, leg.pt(28.601, 77.2).y, 1e-6)
        // A 20-degree bend is no turn.
        leg.set(listOf(Pt(0.0, 0.0), Pt(0.0, -100.0), Pt(100 * Math.sin(0.35), -100 - 100 * Math.cos(0.35))))
        assertEquals(0, leg.turns.size)
        // One point gives no segment: the raw position comes back with no turn.
        leg.set(listOf(Pt(3.0, 4.0)))
        // With no segment to snap to, locate returns the given position unchanged.
        val st = leg.locate(Pt(7.0, 8.0), 0.0)
        assertNull(st.turn); assertEquals(7.0, st.x, 1e-6); assertEquals(0.0, st.left, 1e-6)
    }

    @Test fun guideViewDrawsTheUserOnTheRoute() {
        val leg = route()
        val view = GuideView(Robolectric.buildActivity(android.app.Activity::class.java).setup().get())
        view.leg = leg; view.state = leg.locate(Pt(0.0, -100.0), -1.0); view.stopNo = "3"
        view.layout(0, 0, 400, 800)
        val bmp = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // The user's marker sits at 78% of the height, in the middle.
        assertEquals(Color.parseColor("#2F6FED"), bmp.getPixel(200 - 10, (800 * 0.78f).toInt()))
    }
}
