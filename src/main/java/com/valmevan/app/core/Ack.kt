package com.valmevan.app.core

/** Delivery confirmation for one signal. */
data class Ack(val id: String, val at: Long, val status: String)
