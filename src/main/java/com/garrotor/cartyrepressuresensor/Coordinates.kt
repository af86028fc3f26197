/*
 * Immutable pair of two floats, both zero by default, holding pitch and roll.
 */
package com.garrotor.cartyrepressuresensor

data class Coordinates(val x: Float = 0.0f, val y: Float = 0.0f)
