/*
 * Device summary with integer id; name, online and time are strings.
 */
package net.milafen.model

data class Device (
    val id:Int,
    val name:String,
    val online:String,
    val time:String
    )
