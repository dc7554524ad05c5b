package commands

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import models.HumanBeing
import network.CommandInfo
import network.Response
import runner.CommandInvoker

/**
 * Command to get every available server command.
 * Returns the list of available command information.
 * Example: sync
 */
@Serializable
class SyncCommand(
    @Contextual
    private val invoker: CommandInvoker
) : Command {
    /**
     * The filter in execute matches this exact name to leave sync out of its own list, so renaming
     * it means updating that filter too.
     */
    override val name = "sync"
    override val description = "Получает все доступные с сервера команды"
    override val type = CommandType.SIMPLE
    override val args = listOf(CommandArgType.NONE)

    /**
     * The arguments, humanBeing and userId are ignored; the result depends only on the invoker's
     * registered commands.
     */
    override fun execute(
        args: List<String>,
        humanBeing: HumanBeing?,
        userId: String
    ): Response {
        // Commands sharing a name are collapsed, the last one wins
        val commandsData = invoker.getCommands().values.filter{command -> command.name != "sync"}
            .associateBy { command -> command.name }.values
            .map { cmd -> CommandInfo(cmd.name, cmd.description, cmd.args, cmd.type) }

        // Success is always true, even when no other commands are registered and the list is
        // empty.
        return Response(
            success = true,
            message = "хуй",
            commandsData = commandsData,
        )
    }
}
