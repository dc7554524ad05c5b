/*
 * Builds a HikariCP pool for PostgreSQL from environment variables, registers it as Exposed's
 * default database, and creates the weapontype enum and four tables if they are missing. start
 * must run before readNames or any other Exposed transaction. dataSource is readable from outside
 * so other components, such as the cache listener, can borrow connections from the same pool.
 */
package database

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import database.tables.CarTable
import database.tables.CoordinatesTable
import database.tables.HumanBeingTable
import database.tables.UserTable
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class DatabaseManager() {
    lateinit var dataSource: HikariDataSource
        private set  // менять можно только внутри класса

    fun start() {
        val config = HikariConfig()
        // DB_URL falls back to a local database. A missing DB_USER or DB_PASS stops start with
        // IllegalStateException.
        config.jdbcUrl = System.getenv("DB_URL") ?: "jdbc:postgresql://localhost:5432/prog7_db"
        config.driverClassName = "org.postgresql.Driver"
        config.username = System.getenv("DB_USER") ?: throw IllegalStateException("DB_USER not set")
        config.password = System.getenv("DB_PASS") ?: throw IllegalStateException("DB_PASS not set")
        config.maximumPoolSize = 11
        // Auto-commit is off so that Exposed's transaction block decides when to commit.
        // Repeatable read gives each transaction one consistent snapshot.
        config.isAutoCommit = false
        config.transactionIsolation = "TRANSACTION_REPEATABLE_READ"
        config.validate()

        dataSource = HikariDataSource(config)
        Database.connect(this.dataSource)

        // The DO block catches duplicate_object, so running start against an existing database
        // keeps the type instead of failing. The weapon_type column needs this type to exist
        // before its table is created.
        transaction {
            exec(
                """
                DO $$ BEGIN
                    CREATE TYPE weapontype AS ENUM ('HAMMER', 'SHOTGUN', 'BAT');
                EXCEPTION
                    WHEN duplicate_object THEN null;
                END $$;
            """,
            )
            SchemaUtils.create(CoordinatesTable)
            SchemaUtils.create(CarTable)
            SchemaUtils.create(HumanBeingTable)
            SchemaUtils.create(UserTable)
        }
    }

    /**
     * Returns every stored name in query order, or an empty list when the table has no rows.
     */
    fun readNames(): List<String> {
        val names = mutableListOf<String>()

        transaction {
            HumanBeingTable.selectAll().forEach {
                names.add(it[HumanBeingTable.name])
            }
        }

        return names
    }
}
