/*
 * Defines the coordinates table: a UUID id, a nullable long x and a nullable integer y.
 */
package database.tables

import org.jetbrains.exposed.v1.core.dao.id.java.UUIDTable

object CoordinatesTable : UUIDTable("coordinates") {
    val x = long("x").nullable()
    val y = integer("y").nullable()
}
