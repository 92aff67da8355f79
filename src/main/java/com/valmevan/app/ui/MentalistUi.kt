/*
 * Immutable screen state, updated by copy() with changed fields.
 */
package com.valmevan.app.ui

/**
 * Defaults are false, zero or null, except hasVibrator and hasAmplitude, which start true.
 */
data class MentalistUi(
    val creating: Boolean = false,
    val code: String? = null,
    val connected: Boolean = false,
    val operatorLinked: Boolean = false,
    val operatorOnline: Boolean = false,
    val played: Int = 0,
    val discarded: Int = 0,
    val error: String? = null,
    val hasVibrator: Boolean = true,
    val hasAmplitude: Boolean = true,
)
