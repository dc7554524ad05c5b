/*
 * Serializable coordinate pair embedded in HumanBeing: a Long x and an Int y.
 */
package models

import kotlinx.serialization.Serializable

@Serializable
data class Coordinates(val x: Long, val y: Int)
