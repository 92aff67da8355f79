/*
 * Name and address of a phone the Bluetooth mode can connect to.
 */
package com.valmevan.app.net

data class PairedPhone(val address: String, val name: String)
