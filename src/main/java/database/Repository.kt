/*
 * Maps HumanBeing objects to three linked tables and handles user login and registration. Each
 * human row points by UUID at its own coordinates row and its own car row. Writes therefore insert
 * those two rows first, and deletes remove the human row before them. Every method that changes
 * human rows sends NOTIFY cache_changed in the same transaction, which CacheInvalidator receives
 * after commit. login and register save the token from jwtManager.createJWT(60, id) on the user's
 * row and return it paired with the user id.
 */
package database

import io.github.oshai.kotlinlogging.KotlinLogging
import auth.JWTManager
import database.tables.CarTable
import database.tables.CoordinatesTable
import database.tables.HumanBeingTable
import database.tables.UserTable
import models.Car
import models.Coordinates
import models.HumanBeing
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import java.util.UUID

private val logger = KotlinLogging.logger {}

class Repository(private val jwtManager: JWTManager) {

    fun read(): List<HumanBeing> {
        val beings: MutableList<HumanBeing> = mutableListOf()
        transaction {
            val data = HumanBeingTable.selectAll()
            for (row in data) {
                logger.trace { "read. $row" }
                // Issues one query for coordinates and one for the car per human, so N humans cost
                // 2N+1 queries. single() throws unless exactly one linked row exists, and the !!
                // conversions throw on a NULL x, y or cool.
                val cord = CoordinatesTable.select(CoordinatesTable.x, CoordinatesTable.y).where(CoordinatesTable.id eq row[HumanBeingTable.coordinates]).single()
                val car = CarTable.select(CarTable.cool).where(CarTable.id eq row[HumanBeingTable.car]).single()
                val newCords = Coordinates(cord[CoordinatesTable.x]!!, cord[CoordinatesTable.y]!!)
                val newCar = Car(car[CarTable.cool]!!)
                val newBeing = HumanBeing(
                    row[HumanBeingTable.id].value,
                    row[HumanBeingTable.owner_id].value,
                    row[HumanBeingTable.name],
                    newCords,
                    row[HumanBeingTable.creationDate],
                    row[HumanBeingTable.realHero],
                    row[HumanBeingTable.hasToothpick],
                    row[HumanBeingTable.impactSpeed],
                    row[HumanBeingTable.soundtrackName],
                    row[HumanBeingTable.minutesOfWaiting],
                    row[HumanBeingTable.weaponType],
                    newCar
                )
                beings.add(newBeing)
            }

        }
        return beings
    }


    /**
     * Returns the new human id, or null if any statement fails. In that case the whole transaction
     * rolls back, so no coordinates or car row is left behind.
     */
    fun write(item: HumanBeing): UUID? {
        var humanId: UUID? = null
        try{
        transaction {
            val coordinatesId = CoordinatesTable.insertAndGetId {
                it[x] = item.coordinates.x
                it[y] = item.coordinates.y
            }

            val carId = CarTable.insertAndGetId {
                it[cool] = item.car.cool
            }

            // coordinatesId and carId are the ids just inserted, so each human gets its own
            // private coordinates and car rows.
            humanId = HumanBeingTable.insertAndGetId {
                it[owner_id] = item.ownerId
                it[name] = item.name
                it[coordinates] = coordinatesId
                it[creationDate] = item.creationDate
                it[realHero] = item.realHero
                it[hasToothpick] = item.hasToothpick
                it[impactSpeed] = item.impactSpeed
                it[soundtrackName] = item.soundtrackName
                it[minutesOfWaiting] = item.minutesOfWaiting
                it[car] = carId
                it[weaponType] = item.weaponType
            }.value
            // let listeners know the stored collection changed
            exec("NOTIFY cache_changed")
        }
        }catch(e : Exception){
            logger.error(e) {"write failed. Here what's going on: \n $e \n "}
            return null
        }
        return humanId
    }


    /**
     * Returns false and changes nothing when id is unknown. The linked coordinates and car rows
     * are updated in place, so their ids stay the same. Database exceptions here reach the caller.
     */
    fun update(id: UUID, item: HumanBeing): Boolean {
        var allGood = false

        transaction {
            val check = HumanBeingTable.select(HumanBeingTable.id).where(HumanBeingTable.id eq id).singleOrNull()

            if (check != null) {
                val refs = HumanBeingTable.select(HumanBeingTable.coordinates, HumanBeingTable.car)
                    .where(HumanBeingTable.id eq id)
                    .single()
                CoordinatesTable.update({ CoordinatesTable.id eq refs[HumanBeingTable.coordinates] }) {
                    it[x] = item.coordinates.x
                    it[y] = item.coordinates.y
                }
                CarTable.update({ CarTable.id eq refs[HumanBeingTable.car] }) {
                    it[cool] = item.car.cool
                }
                HumanBeingTable.update({ HumanBeingTable.id eq id }) {
                    // The stored owner is overwritten with item.ownerId.
                    it[owner_id] = item.ownerId
                    it[name] = item.name
                    it[creationDate] = item.creationDate
                    it[realHero] = item.realHero
                    it[impactSpeed] = item.impactSpeed
                    it[soundtrackName] = item.soundtrackName
                    it[minutesOfWaiting] = item.minutesOfWaiting
                    it[hasToothpick] = item.hasToothpick
                    it[weaponType] = item.weaponType
                }
                exec("NOTIFY cache_changed")
                allGood = true
            }
        }
        return allGood
    }


    /**
     * Returns false both for an unknown id and for any exception, which rolls the transaction
     * back.
     */
    fun delete(id: UUID): Boolean {
        var allGood = true
        try{
            transaction {
                val refs = HumanBeingTable.select(HumanBeingTable.coordinates, HumanBeingTable.car)
                    .where { HumanBeingTable.id eq id }
                    .singleOrNull()

                if (refs != null) {
                    // The human row goes first because it references the coordinates and car rows.
                    // Deleting those first would break the foreign keys.
                    HumanBeingTable.deleteWhere { HumanBeingTable.id eq id }
                    CoordinatesTable.deleteWhere { CoordinatesTable.id eq refs[HumanBeingTable.coordinates] }
                    CarTable.deleteWhere { CarTable.id eq refs[HumanBeingTable.car] }
                    exec("NOTIFY cache_changed")
                } else {
                    allGood = false
                }
            }
        }catch (e: Exception){
            allGood = false
        }


        return allGood
    }


    /**
     * Returns null when no user has exactly this username and password. The token is created
     * outside the lookup transaction and saved in a second one.
     */
    fun login(username: String, password: String): Pair<String, String>? {
        var id : String? = null
        transaction {
            // singleOrNull throws if more than one row matches.
            id = UserTable.select(UserTable.id).where {(UserTable.username eq username) and (UserTable.password eq password)}.singleOrNull()?.get(UserTable.id)?.toString()
        }
        if (id == null) return null
        val newToken = jwtManager.createJWT(60, id!!)
        transaction { UserTable.update({ UserTable.id eq UUID.fromString(id!!) }) { it[token] = newToken } }
        return Pair(newToken, id!!)
    }

    /**
     * Returns null when the username is already taken. The existence check and the insert share
     * one transaction.
     */
    fun register(username: String, password: String): Pair<String, String>? {
        var id : String? = null
        transaction {
            val user = UserTable.select(UserTable.username).where{ UserTable.username eq username }.singleOrNull()
            if (user == null){
                id = UserTable.insertAndGetId {
                    it[UserTable.username] = username
                    it[UserTable.password] = password
                }.value.toString()
            }
        }
        if (id == null) return null
        val newToken = jwtManager.createJWT(60, id!!)
        transaction { UserTable.update({ UserTable.id eq UUID.fromString(id!!) }) { it[token] = newToken } }
        return Pair(newToken, id!!)
    }

    /**
     * Returns how many human rows were deleted. The result is 0 when the owner has none, and the
     * NOTIFY is still sent in that case.
     */
    fun deleteByOwner(ownerId: UUID): Int {
        var deletedCount = 0

        transaction {
            // The linked ids are collected before deleting, because afterwards the human rows
            // holding them are gone.
            val humanIds = HumanBeingTable
                .select(HumanBeingTable.id, HumanBeingTable.coordinates, HumanBeingTable.car)
                .where { HumanBeingTable.owner_id eq ownerId }
                .toList()

            val coordIds = humanIds.map { it[HumanBeingTable.coordinates] }
            val carIds = humanIds.map { it[HumanBeingTable.car] }

            deletedCount = HumanBeingTable.deleteWhere { HumanBeingTable.owner_id eq ownerId }
            CoordinatesTable.deleteWhere { CoordinatesTable.id inList coordIds }
            CarTable.deleteWhere { CarTable.id inList carIds }
            exec("NOTIFY cache_changed")
        }

        return deletedCount
    }
}
