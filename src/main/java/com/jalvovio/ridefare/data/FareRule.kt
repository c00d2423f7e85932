package com.jalvovio.ridefare.data

// ================= 计费模型 =================

// 用于描述单个时段的计费规则（折扣字段由模板统一提供）
data class FareRule(
    val id: String,
    val name: String,        // 规则名称，如 "07:00-19:59"
    val baseFare: Double,    // 起步价
    val baseDistance: Double,// 基础公里数（包含在起步价内的送达距离）
    val unitPrice: Double,   // 单公里基础计费价
    val longDistanceThreshold: Double, // 长途界限（超过该距离叠加超远费）
    val longDistanceSurcharge: Double, // 每公里超远加价
    val longDistanceCap: Double        // 超远费封顶上限
)
