/*
 * Pairs a Double d with a flag that says whether the turn goes right.
 */
package com.belrarel.app

class Turn(val d: Double, val right: Boolean)
