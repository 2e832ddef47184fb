/*
 * Holds a register call's result: an optional Errors value and status, both defaulting to null.
 */
package net.milafen.model

data class ResponseRegister (
    val errors: Errors? = null,
    val status: Int? = null
)
