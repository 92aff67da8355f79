package com.valmevan.app.core

/**
 * The verdict on an incoming signal. Every verdict maps to the ack code reported back for that signal.
 */
enum class Verdict(val ackCode: String) {
    /**
     * What gets reported is ackCode, so renaming a constant leaves the reported string unchanged.
     */
    PLAY("played"),

    DUPLICATE("duplicate"),

    OUT_OF_ORDER("out_of_order"),

    STALE("stale"),
}
