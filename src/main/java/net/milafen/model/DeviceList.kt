/*
 * Device list row; every field is a string except integers id and rssi.
 */
package net.milafen.model

data class DeviceList(
    val id: Int,
    val name: String,
    val imei: String,
    val activation: String,
    val expiration: String,
    val icon: String,
    val online: String,
    val lastUpdate: String,
    val rssi: Int,
    val speed: String
)
