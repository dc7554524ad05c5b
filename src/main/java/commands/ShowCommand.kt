/*
 * Implements the "show" command, which answers with a successful Response listing each collection
 * element's toString on its own line, or a fixed message when the manager is empty.
 */
package commands

import collection.CollectionManager
import models.HumanBeing
import network.Response
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
class ShowCommand(
    @Contextual private val manager: CollectionManager,
) : Command {
    override val name: String = "show"
    override val description: String = "вывести все элементы коллекции"
    override val type: CommandType = CommandType.SIMPLE
    override val args: List<CommandArgType> = listOf(CommandArgType.NONE)

    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        // Checked first so an empty collection yields a readable message instead of an empty
        // string from joinToString.
        if (manager.isEmpty()) return Response(true, "Коллекция пуста.")
        return Response(true, manager.getAll().joinToString("\n") { it.toString() })
    }

}
