/*
 * Data record for one point of interest, with coordinates and icon stored as text.
 */
package net.milafen.model

data class Poi(val id : Int, val  name : String, val description : String, val coordinates : String, val icon : String )
