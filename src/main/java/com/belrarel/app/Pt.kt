package com.belrarel.app

/**
 * A point in metres on the flat projection of Leg.pt: x grows east, y grows south.
 */
data class Pt(val x: Double, val y: Double)
