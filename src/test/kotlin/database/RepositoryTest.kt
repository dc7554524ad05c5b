/*
 * Integration tests of Repository against the live database after DatabaseManager.start(). Users
 * are registered through the repository itself, and every read is filtered by owner, so rows from
 * other users or runs do not affect the checks.
 */
package database

import auth.JWTManager
import java.time.LocalDate
import java.util.UUID
import models.Car
import models.Coordinates
import models.HumanBeing
import models.WeaponType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class RepositoryTest {
    companion object {
        private val databaseManager = DatabaseManager()
        private val repository = Repository(JWTManager())

        @JvmStatic
        @BeforeAll
        fun connect() = databaseManager.start()
    }

    /**
     * register returns a pair whose second element is the new user's id as a string; the !! fails
     * the test if it returns null.
     */
    private fun registerUser(): UUID = UUID.fromString(repository.register("user-${UUID.randomUUID()}", "secret")!!.second)

    private fun being(ownerId: UUID, name: String) =
        HumanBeing(null, ownerId, name, Coordinates(1, 2), LocalDate.of(2026, 1, 2), true, false, 3.5, "song", 4.5f, WeaponType.BAT, Car(true))

    /**
     * Compared as a set, since the order of read is not asserted.
     */
    private fun stored(ownerId: UUID) = repository.read().filter { it.ownerId == ownerId }.toSet()

    @Test
    fun `written beings are read back, updated and deleted, each owner apart`() {
        val owner = registerUser()
        val other = registerUser()
        val first = being(owner, "first-$owner").let { it.copy(id = repository.write(it)) }
        val second = being(owner, "second-$owner").let { it.copy(id = repository.write(it)) }
        val othersOwn = being(other, "other-$other").let { it.copy(id = repository.write(it)) }

        assertEquals(setOf(first, second), stored(owner))
        assertTrue(databaseManager.readNames().containsAll(listOf(first.name, second.name)))

        // Changes nested values and clears the nullable weaponType, so those columns are checked
        // to round-trip too.
        val changed = first.copy(name = "changed-$owner", coordinates = Coordinates(-5, 6), car = Car(false), weaponType = null)
        assertTrue(repository.update(first.id!!, changed))
        assertTrue(repository.delete(second.id!!))
        assertEquals(setOf(changed), stored(owner))

        // deleteByOwner returns the number of deleted rows: 1, since second was already deleted.
        assertEquals(1, repository.deleteByOwner(owner))
        assertEquals(emptySet<HumanBeing>(), stored(owner))
        // The other owner's element survives this owner's delete.
        assertEquals(setOf(othersOwn), stored(other))
        repository.deleteByOwner(other)
    }

    @Test
    fun `unknown ids and owners are refused`() {
        val unknown = UUID.randomUUID()
        // A random UUID matches no element and no registered user, so update and delete report
        // false, and writing an orphan returns null instead of an id.
        assertFalse(repository.update(unknown, being(unknown, "nobody")))
        assertFalse(repository.delete(unknown))
        assertNull(repository.write(being(unknown, "orphan")))
    }
}
