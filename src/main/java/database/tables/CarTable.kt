/*
 * Defines the car table: a UUID id plus a nullable boolean cool.
 */
package database.tables

import org.jetbrains.exposed.v1.core.dao.id.java.UUIDTable

object CarTable : UUIDTable(name = "car") {
    val cool = bool("cool").nullable()
}
