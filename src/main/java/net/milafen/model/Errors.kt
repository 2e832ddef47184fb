/*
 * Error payload holding an optional list of email messages, null by default.
 */
package net.milafen.model

data class Errors (val email: List<String>? = null)
