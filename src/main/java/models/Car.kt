/*
 * Serializable car value holding only a cool flag, embedded in HumanBeing.
 */
package models

import kotlinx.serialization.Serializable

@Serializable
data class Car(val cool: Boolean)
