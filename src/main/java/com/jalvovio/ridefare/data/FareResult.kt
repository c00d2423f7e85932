/*
 * Carries a computed fare plus the inputs and parts behind it, as filled by
 * FareCalculator.calculateFare.
 */
package com.jalvovio.ridefare.data

data class FareResult(
    val finalPrice: Double,
    val baseFare: Double,
    val distanceCost: Double,
    val longDistanceCost: Double,
    val distance: Double,
    val discount: Double,
    val extraDistance: Double,
    val unitPrice: Double,
    val longDistance: Double,
    val longDistanceSurcharge: Double
)
