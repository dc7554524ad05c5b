/*
 * Routes each request to the command registered under its name, but only after the request's token
 * passes checks. The checks reject an unknown name, the "no token" marker, a token that fails
 * validation against the request's user id, and a token with no resolvable user. Passing command
 * names go into a bounded history before the command runs, and an exception from the command
 * becomes a failed response.
 */
package runner

import auth.JWTManager
import commands.Command
import mu.KLogger
import mu.KotlinLogging
import network.Request
import network.Response

private val logger: KLogger = KotlinLogging.logger {}

class CommandInvoker(private val jwtManager: JWTManager) {

    private val commandMap: MutableMap<String, Command> = mutableMapOf()

    private val historyQueue: ArrayDeque<String> = ArrayDeque()

    fun getCommands(): Map<String, Command> = commandMap.toMap()

    @Synchronized
    fun getHistory(): List<String> = historyQueue.toList()

    // Регистрация команд
    fun register(command: Command) {
        commandMap[command.name] = command
    }

    fun execute(request: Request): Response {
        val command = commandMap[request.commandName]
            ?: return Response(false, "Неизвестная команда: '${request.commandName}'")

        if (request.jwt == "no token")
            return Response(false, "Нет токена. Войдите или зарегистрируйтесь"
            )
        if (!jwtManager.validateJWT(request.jwt, request.userId))
            return Response(false, "Время истекло. Выполните вход заново."
            )

        // The user id handed to the command comes from the token itself, not from the request.
        val currentUserId = jwtManager.getUserId(request.jwt) ?: return Response(
            false, "Не удалось определить пользователя"
        )

        // History is recorded before running, so a command that later throws is still listed.
        addToHistory(request.commandName)
        return try {
            command.execute(request.args, request.humanBeing, currentUserId)
        } catch (e: Exception) {
            Response(false, "[Ошибка выполнения] ${e.message}")
        }
    }

    // История хранит не более 12 последних команд
    @Synchronized
    private fun addToHistory(name: String) {
        // Once the queue holds 12 names, the oldest is removed first, so the 13th command evicts
        // the 1st and the size never exceeds 12.
        if (historyQueue.size >= 12) {
            historyQueue.removeFirst()
        }
        historyQueue.addLast(name)
    }
}
