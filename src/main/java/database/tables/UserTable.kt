/*
 * Defines the user table: a UUID id, username and password text, and the nullable fresh_token
 * written by login and register.
 */
package database.tables

import org.jetbrains.exposed.v1.core.dao.id.java.UUIDTable

object UserTable : UUIDTable("user") {
    val username = text("username")
    val password = text("password")
    val token = text("fresh_token").nullable()
}
