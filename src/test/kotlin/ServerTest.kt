/*
 * Runs the real server in-process and checks auth, commands and error replies end to end. A
 * separate Repository changes the database directly, and the tests then wait for show to catch up.
 * Fresh random logins and cleanup of the rows each test writes keep the tests independent of data
 * left by other runs.
 */
import auth.JWTManager
import commands.CommandArgType
import commands.CommandType
import database.Repository
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import models.Car
import models.Coordinates
import models.HumanBeing
import network.AuthRequest
import network.AuthResponse
import network.AuthType
import network.CommandInfo
import network.Request
import network.Response
import network.appJson
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

// Starts the server through main() and talks to it with datagrams on loopback
class ServerTest {
    companion object {
        /**
         * Must match the port main() picks, so both read PORT with the same 8080 fallback.
         */
        private val port = System.getenv("PORT")?.toInt() ?: 8080
        private val repository = Repository(JWTManager())

        @JvmStatic
        @BeforeAll
        fun startServer() {
            Thread { main() }.apply { isDaemon = true }.start()
            // Up to 60 tries of 500 ms each, about 30 s in all. "ping" is not JSON, so any reply,
            // even a refusal, shows the server is listening. Only timeouts are retried.
            repeat(60) {
                try {
                    exchange("ping", 500)
                    return
                } catch (e: SocketTimeoutException) {
                }
            }
            error("server did not answer")
        }

        /**
         * Opens a fresh socket per call, closed by use, and waits on it for the answer, so the
         * server must reply to the sender's address. A late reply throws SocketTimeoutException.
         */
        private fun exchange(json: String, timeout: Int = 5000): String = DatagramSocket().use { socket ->
            socket.soTimeout = timeout
            val bytes = json.toByteArray(Charsets.UTF_8)
            socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), port))
            // 65507 bytes is the largest UDP payload over IPv4, so no reply is cut short.
            val packet = DatagramPacket(ByteArray(65507), 65507)
            socket.receive(packet)
            String(packet.data, 0, packet.length, Charsets.UTF_8)
        }
    }

    private fun auth(type: AuthType, login: String, password: String): AuthResponse =
        appJson.decodeFromString(exchange(appJson.encodeToString(AuthRequest(type, login, password))))

    private fun newUser(): AuthResponse = auth(AuthType.REGISTER, "user-${UUID.randomUUID()}", "secret")

    private fun command(user: AuthResponse, commandName: String): Response =
        appJson.decodeFromString(exchange(appJson.encodeToString(Request(commandName, jwt = user.token!!, userId = user.userId!!))))

    /**
     * Stores through the repository, not the server, and returns the copy carrying the assigned
     * id, so its toString can be found in show's output.
     */
    private fun write(user: AuthResponse, name: String): HumanBeing {
        val being = HumanBeing(null, UUID.fromString(user.userId), name, Coordinates(1, 2), LocalDate.of(2026, 1, 2), true, false, 3.5, "song", 4.5f, null, Car(true))
        return being.copy(id = repository.write(being))
    }

    /**
     * Polls show up to 50 times, 100 ms apart (about 5 s), since the server's collection only
     * catches up after the write.
     */
    private fun eventuallyShows(user: AuthResponse, being: HumanBeing) {
        repeat(50) {
            if (command(user, "show").message.contains(being.toString())) return
            Thread.sleep(100)
        }
        error("show does not list $being")
    }

    @Test
    fun `register and login answer a token only for a free name or the right password`() {
        val login = "user-${UUID.randomUUID()}"
        val registered = auth(AuthType.REGISTER, login, "secret")
        assertTrue(registered.success)
        // A refusal carries no token or userId, and the same message is used for a taken login and
        // for a wrong password.
        val refused = AuthResponse(false, "login failed", null, null)
        assertEquals(refused, auth(AuthType.REGISTER, login, "other"))

        val loggedIn = auth(AuthType.LOGIN, login, "secret")
        assertEquals(registered.userId, loggedIn.userId)
        assertTrue(command(loggedIn, "info").success)
        assertEquals(refused, auth(AuthType.LOGIN, login, "wrong"))
    }

    @Test
    fun `show and info follow a write without a restart`() {
        val user = newUser()
        val being = write(user, "written-${user.userId}")
        eventuallyShows(user, being)
        // The expected count covers every stored row, not only this user's.
        assertTrue(command(user, "info").message.endsWith("Количество элементов: ${repository.read().size}"))
        repository.deleteByOwner(being.ownerId)
    }

    @Test
    fun `clear removes only the caller's elements`() {
        val alice = newUser()
        val bob = newUser()
        val alices = write(alice, "alice-${alice.userId}")
        val bobs = write(bob, "bob-${bob.userId}")
        eventuallyShows(alice, alices)
        // Alice sees Bob's element too: show lists all owners, while clear below touches only the
        // caller's.
        eventuallyShows(alice, bobs)

        assertEquals(Response(true, "Удалено объектов: 1."), command(alice, "clear"))
        val shown = command(alice, "show").message
        assertFalse(shown.contains(alices.toString()))
        assertTrue(shown.contains(bobs.toString()))
        // Checked in the database itself and filtered to these two owners, so rows of other users
        // don't matter.
        assertEquals(listOf(bobs), repository.read().filter { it.ownerId == alices.ownerId || it.ownerId == bobs.ownerId })
        repository.deleteByOwner(bobs.ownerId)
    }

    @Test
    fun `history lists the last 12 commands`() {
        val user = newUser()
        // 14 calls in all (13 info plus history), but only the last 12 are listed: 11 info calls,
        // then history itself, renumbered from 1.
        repeat(13) { command(user, "info") }
        val expected = (1..11).map { "  $it. info" } + "  12. history"
        assertEquals(Response(true, expected.joinToString("\n")), command(user, "history"))
    }

    @Test
    fun `sync answers every other command`() {
        val none = listOf(CommandArgType.NONE)
        // sync itself is left out; comparing sets ignores the order of commandsData.
        val expected = setOf(
            CommandInfo("show", "вывести все элементы коллекции", none, CommandType.SIMPLE),
            CommandInfo("info", "вывести информацию о коллекции", none, CommandType.SIMPLE),
            CommandInfo("clear", "очистить коллекцию", none, CommandType.SIMPLE),
            CommandInfo("history", "вывести последние 12 команд", none, CommandType.SIMPLE)
        )
        assertEquals(expected, command(newUser(), "sync").commandsData!!.toSet())
    }

    @Test
    fun `a datagram that is not JSON is refused`() {
        // Unparsable input still gets a Response back rather than silence.
        assertEquals(Response(false, "Некорректный формат запроса"), appJson.decodeFromString<Response>(exchange("not json")))
    }
}
