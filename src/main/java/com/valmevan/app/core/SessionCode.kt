package com.valmevan.app.core

import java.security.SecureRandom

/** Presentation session codes: short, unambiguous (no 0/O/1/I). */
object SessionCode {
    /**
     * 32 symbols over 6 characters give 32^6 = 1,073,741,824 possible codes.
     */
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // 32 chars, no 0/O/1/I
    const val LENGTH = 6

    private val rng = SecureRandom()

    fun generate(): String = buildString {
        repeat(LENGTH) { append(ALPHABET[rng.nextInt(ALPHABET.length)]) }
    }

    /** Normalize user input toward a valid code: uppercase, drop invalid chars, clamp length. */
    fun normalize(input: String): String =
        input.uppercase().filter { it in ALPHABET }.take(LENGTH)

    /**
     * normalize can return a shorter string, so the length check is still needed afterwards.
     */
    fun isValid(code: String): Boolean =
        code.length == LENGTH && code.all { it in ALPHABET }
}
