/*
 * Immutable screen state, including a list of PairedPhone values.
 */
package com.valmevan.app.ui

import com.valmevan.app.net.PairedPhone

/**
 * Defaults: empty phones, no selectedPhone, sent zero, flags false, nullable fields null.
 */
data class OperatorUi(
    val joining: Boolean = false,
    val code: String? = null,
    val connected: Boolean = false,
    val receiverOnline: Boolean = false,
    val lastResult: String? = null,
    val lastLatencyMs: Long? = null,
    val error: String? = null,
    val sent: Int = 0,
    val phones: List<PairedPhone> = emptyList(),
    val selectedPhone: String? = null,
)
