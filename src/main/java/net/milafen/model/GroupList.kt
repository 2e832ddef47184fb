/*
 * Group entry pairing an integer id with a display name.
 */
package net.milafen.model

data class GroupList (
  val id:Int,
  val name:String
  )
