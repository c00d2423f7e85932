package com.jalvovio.ridefare.data

// 一套规则与折扣组成的模板
data class FareTemplate(
    val id: String,
    val name: String,        // 模板名称，如 "经济型价格"
    val rules: List<FareRule>, // 上述各条时间段规则
    val discount: Double     // 直接与模板绑定的统一折扣系数（例如 1.0、0.88 等）
)
