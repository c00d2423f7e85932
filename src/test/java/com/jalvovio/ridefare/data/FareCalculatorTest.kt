/*
 * Checks calculateFare on a rule that charges 22 for the first 5 km, 4.5 per km after that, and a
 * capped surcharge past 30 km.
 */
package com.jalvovio.ridefare.data

import org.junit.Assert.assertEquals
import org.junit.Test

class FareCalculatorTest {
    private val day = FareRule("day", "07:00-19:59", 22.0, 5.0, 4.5, 30.0, 1.0, 200.0)

    @Test
    fun billedDistanceRoundsUp() {
        val result = FareCalculator.calculateFare(12.3, day, 1.0)
        assertEquals(13.0, result.distance, 0.0)
        assertEquals(22.0 + 8 * 4.5, result.finalPrice, 1e-9)
    }

    @Test
    fun onlyTheSurchargeIsCappedAndTheDiscountTakesTheWhole() {
        // At 40 km the surcharge hits its cap of 50, and the 0.8 factor then scales base, distance
        // cost and surcharge together.
        val rule = day.copy(longDistanceSurcharge = 10.0, longDistanceCap = 50.0)
        val result = FareCalculator.calculateFare(40.0, rule, 0.8)
        assertEquals(50.0, result.longDistanceCost, 0.0)
        assertEquals((22.0 + 35 * 4.5 + 50.0) * 0.8, result.finalPrice, 1e-9)
    }
}
