/*
 * Names the two ways a session can be carried, with display labels.
 */
package com.valmevan.app.net

enum class ConnectionMode(val label: String) { INTERNET("Internet"), BLUETOOTH("Bluetooth") }
