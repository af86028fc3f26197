/*
 * Checks the static rules MainActivity uses to compare and round tilt values.
 */
package com.garrotor.cartyrepressuresensor

import com.garrotor.cartyrepressuresensor.MainActivity.Companion.determineCoordinates
import com.garrotor.cartyrepressuresensor.MainActivity.Companion.isMatched
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun isMatchedDropsSignsAndAllowsUpTo03OnEachAxis() {
        // Signs are dropped, so -1.7 counts as 1.7, and 0.3 off passes while 0.4 off fails.
        assertTrue(isMatched(2.3f, -1.7f, 2.0f, 2.0f))
        assertFalse(isMatched(2.4f, 2.0f, 2.0f, 2.0f))
        assertFalse(isMatched(2.0f, 1.6f, 2.0f, 2.0f))
    }

    @Test
    fun determineCoordinatesRoundsToOneDecimal() {
        // 12.345 rounds to 12.3 and -0.06 to -0.1.
        assertEquals(Coordinates(12.3f, -0.1f), determineCoordinates(12.345f, -0.06f))
    }
}
