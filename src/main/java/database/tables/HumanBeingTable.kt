/*
 * Defines the humanBeing table, whose rows reference one user, one coordinates row and one car row
 * by UUID. All other fields are non-null columns except weaponType. weaponType maps the Kotlin
 * WeaponType enum onto the PostgreSQL weapontype enum that DatabaseManager creates.
 */
package database.tables

import models.WeaponType
import org.jetbrains.exposed.v1.core.dao.id.java.UUIDTable
import org.jetbrains.exposed.v1.javatime.date
import org.postgresql.util.PGobject

object HumanBeingTable : UUIDTable("humanBeing") {
    val owner_id = reference("owner_id", UserTable.id)
    val name = text("name")
    val coordinates = reference("coordinates", CoordinatesTable.id)
    val creationDate = date("creation_date")
    val realHero = bool("real_hero")
    val hasToothpick = bool("has_toothpick")
    val impactSpeed = double("impact_speed")
    val soundtrackName = text("soundtrack_name")
    val minutesOfWaiting = float("minutes_of_waiting")
    val car = reference("car", CarTable.id)

    /**
     * fromDb accepts a PGobject or a String and upper-cases it before valueOf, so both 'bat' and
     * 'BAT' become BAT, and an unknown name throws. toDb wraps the name in a PGobject typed
     * weapontype, so PostgreSQL receives an enum value rather than plain text. The column is
     * nullable with a null default.
     */
    val weaponType =
        customEnumeration(
            name = "weapon_type",
            sql = "weapontype",
            fromDb = { value ->
                val strValue =
                    when (value) {
                        is PGobject -> value.value!!
                        is String -> value
                        else -> error("Unexpected type: ${value::class}")
                    }
                WeaponType.valueOf(strValue.uppercase())
            },
            toDb = { value ->
                PGobject().apply {
                    type = "weapontype"
                    this.value = value.name
                }
            },
        ).nullable().default(null)
}
