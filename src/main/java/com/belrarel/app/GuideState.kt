/*
 * Holds seven read-only values, one of them a nullable Turn.
 */
package com.belrarel.app

class GuideState(val left:Double,val off:Double,val turn:Turn?,val turnIn:Double,val x:Double,val y:Double,val heading:Double)
