/*
 * Event record: an integer id plus name, device, type, message and time strings.
 */
package net.milafen.model

data class Event(
    val id:Int,
    val name:String,
    val device:String,
    val type:String,
    val message:String,
    val time:String
    )
