/*
 * Lists the three supported payment methods: Wechat, Alipay and Apple.
 */
package com.rennefen.recovery.core.product

enum class PaymentMethod { Wechat, Alipay, Apple }
