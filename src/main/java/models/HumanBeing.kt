/*
 * Collection element sent as JSON; its @Contextual UUID and LocalDate fields need appJson's string
 * serializers. The id stays null until a repository write returns one.
 */
package models

import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class HumanBeing(
    @Contextual val id: UUID?,
    @Contextual val ownerId: UUID,
    val name: String,
    val coordinates: Coordinates,
    @Contextual val creationDate: LocalDate,
    val realHero: Boolean,
    val hasToothpick: Boolean,
    val impactSpeed: Double,
    val soundtrackName: String,
    val minutesOfWaiting: Float,
    val weaponType: WeaponType?,
    val car: Car
)
