/*
 * Holds one command entry: numeric id, title, message and protocol.
 */
package net.milafen.model

data class Command(
    val id: Int,
    val title: String,
    val message: String,
    val protocol: String
)
