/*
 * Unit tests of CommandInvoker with only HistoryCommand registered, using tokens from the same
 * JWTManager, so the history output shows which calls were accepted. Refused calls must leave no
 * entry.
 */
package runner

import auth.JWTManager
import commands.HistoryCommand
import java.util.UUID
import java.util.concurrent.Executors
import network.Request
import network.Response
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CommandInvokerTest {
    private val jwtManager = JWTManager()
    private val invoker = CommandInvoker(jwtManager).apply { register(HistoryCommand(this)) }
    private val userId = UUID.randomUUID().toString()
    private val token = jwtManager.createJWT(60, userId)

    private fun execute(commandName: String, jwt: String) = invoker.execute(Request(commandName, jwt = jwt, userId = userId))

    @Test
    fun `only a known command with the caller's own live token runs and enters the history`() {
        // history is recorded before it lists, so the first call already shows one entry.
        assertEquals(Response(true, "  1. history"), execute("history", token))

        assertEquals(Response(false, "Неизвестная команда: 'show'"), execute("show", token))
        assertEquals(Response(false, "Нет токена. Войдите или зарегистрируйтесь"), execute("history", "no token"))
        val refused = Response(false, "Время истекло. Выполните вход заново.")
        // A live token issued for another user id gets the same refusal as an expired or malformed
        // token.
        assertEquals(refused, execute("history", jwtManager.createJWT(60, UUID.randomUUID().toString())))
        assertEquals(refused, execute("history", jwtManager.createJWT(-1, userId)))
        assertEquals(refused, execute("history", "broken.token"))

        // Only two entries remain: the refused calls in between left no trace.
        assertEquals(Response(true, "  1. history\n  2. history"), execute("history", token))
    }

    @Test
    fun `commands from many threads at once keep the history at 12`() {
        val pool = Executors.newFixedThreadPool(16)
        // 16 threads times 2000 calls make 32000 concurrent history calls; any failure, or any
        // listing longer than 12 lines, counts as wrong.
        val answers = (1..16).map { pool.submit<List<Response>> { List(2000) { execute("history", token) } } }
        val wrong = answers.flatMap { it.get() }.filter { !it.success || it.message.lines().size > 12 }
        pool.shutdown()
        // take(1) keeps the failure message short when many responses are wrong.
        assertEquals(emptyList<Response>(), wrong.take(1))
        // After 32000 entries the history still holds exactly 12.
        assertEquals(12, invoker.getHistory().size)
    }
}
