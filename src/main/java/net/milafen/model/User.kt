/*
 * User account record with text subscription expiry and nullable device count and limit.
 */
package net.milafen.model

data class User(
    val id: Int,
    val active: Int,
    val email: String,
    val subscription_expiration: String,
    val devices: Int?,
    val devices_limit: Int?,
    val groupId: Int
)
