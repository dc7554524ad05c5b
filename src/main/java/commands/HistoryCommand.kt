/*
 * Answers a history request by asking the shared invoker for its recorded commands and returning
 * them as a numbered list, or a fixed message when none are recorded.
 */
package commands

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import models.HumanBeing
import network.Response
import runner.CommandInvoker

// Команда: history
@Serializable
class HistoryCommand(@Contextual private val invoker: CommandInvoker) : Command {
    override val name = "history"
    override val description = "вывести последние 12 команд"
    override val type = CommandType.SIMPLE
    override val args = listOf(CommandArgType.NONE)

    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        val history = invoker.getHistory()
        if (history.isEmpty()) {
            return Response(true, "История пуста.")
        }
        // Numbering starts at 1, so history [help, show] becomes "  1. help" and "  2. show",
        // joined by newlines with none trailing.
        val result = history.mapIndexed { index, cmd -> "  ${index + 1}. $cmd" }.joinToString("\n")
        return Response(true, result)
    }
}
