/*
 * Keeps the haptic settings, connection mode and last operator code in one private
 * SharedPreferences file so they survive restarts. load reads each setting and falls back to a
 * default-built HapticConfig for any key never stored, then passes the result through sanitized.
 * save also passes its input through sanitized before writing, so values go through sanitized on
 * the way in and out. Every write uses apply, which returns before the disk write ends.
 */
package com.valmevan.app.data

import android.content.Context
import android.content.SharedPreferences
import com.valmevan.app.core.HapticConfig
import com.valmevan.app.net.ConnectionMode

/** Persists the haptic config, connection mode and last operator code between runs. */
class SettingsStore(context: Context) {
    private val p: SharedPreferences = context.applicationContext.getSharedPreferences("valmevan", Context.MODE_PRIVATE)

    /**
     * A stored name that matches no ConnectionMode makes valueOf throw, and runCatching turns that
     * into INTERNET.
     */
    var connectionMode: ConnectionMode
        get() = runCatching { ConnectionMode.valueOf(p.getString("connectionMode", "INTERNET") ?: "INTERNET") }
            .getOrDefault(ConnectionMode.INTERNET)
        set(value) { p.edit().putString("connectionMode", value.name).apply() }

    fun load(): HapticConfig {
        // Gives the fallback for each missing key, e.g. with no "amplitude" stored, amplitude
        // becomes d.amplitude.
        val d = HapticConfig()
        return HapticConfig(
            nameA = p.getString("nameA", d.nameA) ?: d.nameA,
            nameB = p.getString("nameB", d.nameB) ?: d.nameB,
            nameC = p.getString("nameC", d.nameC) ?: d.nameC,
            nameD = p.getString("nameD", d.nameD) ?: d.nameD,
            aLongMs = p.getInt("aLongMs", d.aLongMs),
            bShortMs = p.getInt("bShortMs", d.bShortMs),
            bGapMs = p.getInt("bGapMs", d.bGapMs),
            amplitude = p.getInt("amplitude", d.amplitude),
            debounceMs = p.getInt("debounceMs", d.debounceMs),
            maxAgeMs = p.getInt("maxAgeMs", d.maxAgeMs),
            stageBrightnessPct = p.getInt("stageBrightnessPct", d.stageBrightnessPct),
        ).sanitized()
    }

    fun save(config: HapticConfig) {
        // Stores the sanitized copy rather than the argument as given.
        val c = config.sanitized()
        p.edit()
            .putString("nameA", c.nameA).putString("nameB", c.nameB)
            .putString("nameC", c.nameC).putString("nameD", c.nameD)
            .putInt("aLongMs", c.aLongMs).putInt("bShortMs", c.bShortMs)
            .putInt("bGapMs", c.bGapMs).putInt("amplitude", c.amplitude)
            .putInt("debounceMs", c.debounceMs).putInt("maxAgeMs", c.maxAgeMs)
            .putInt("stageBrightnessPct", c.stageBrightnessPct)
            .apply()
    }

    /**
     * Reads as an empty string until a code has been stored.
     */
    var lastOperatorCode: String
        get() = p.getString("lastCode", "") ?: ""
        set(value) { p.edit().putString("lastCode", value).apply() }
}
