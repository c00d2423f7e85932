/*
 * Computes a fare from distance, a time-slot rule and a template discount, returning each
 * intermediate amount for a breakdown.
 */
package com.jalvovio.ridefare.data

// 核心计费运算引擎（纯函数）
object FareCalculator {

    /**
     * @param inputDistance  乘客输入的原始里程（公里），运算中向上取整
     * @param rule           时段规则（提供单价 / 基础费用等）
     * @param discount       该模板绑定的统一折扣系数
     */
    fun calculateFare(inputDistance: Double, rule: FareRule, discount: Double): FareResult {
        // Partial kilometres round up: 5.2 km bills as 6.0, so with baseDistance 5.0 extraDistance
        // is 1.0.
        val billedDistance = kotlin.math.ceil(inputDistance)

        val baseFare = rule.baseFare
        val extraDistance = kotlin.math.max(0.0, billedDistance - rule.baseDistance)
        val distCost = extraDistance * rule.unitPrice
        val longDistance = kotlin.math.max(0.0, billedDistance - rule.longDistanceThreshold)
        // The surcharge is capped: 40 km over a threshold of 30 at 1.0 per km gives 10.0.
        val longCost = kotlin.math.min(longDistance * rule.longDistanceSurcharge, rule.longDistanceCap)

        // 唯一一道折扣
        val finalPrice = (baseFare + distCost + longCost) * discount

        return FareResult(finalPrice, baseFare, distCost, longCost, billedDistance, discount, extraDistance, rule.unitPrice, longDistance, rule.longDistanceSurcharge)
    }
}
