/*
 * Describes one purchase for event tracking; the secondary constructor takes a whole-number amount
 * and widens it to Double, so 30L becomes 30.0.
 */
package com.taptap.sdk.core

import org.json.JSONObject

class TapTapPurchasedEvent(
    val orderId: String,
    val productName: String,
    val amount: Double,
    val currencyType: String,
    val paymentMethod: String,
    val properties: JSONObject?,
) {
    constructor(orderId: String, productName: String, amount: Long, currencyType: String, paymentMethod: String, properties: JSONObject?) :
        this(orderId, productName, amount.toDouble(), currencyType, paymentMethod, properties)
}
