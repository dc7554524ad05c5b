/*
 * Answers the info request with a successful Response carrying the shared CollectionManager's
 * getInfo text, ignoring arguments, the HumanBeing and the user id.
 */
package commands

import collection.CollectionManager
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import models.HumanBeing
import network.Response

/**
 * Serializing this command requires a contextual serializer for CollectionManager registered in
 * the serializers module.
 */
@Serializable
class InfoCommand(@Contextual private val manager: CollectionManager) : Command {
    override val name = "info"
    override val description = "вывести информацию о коллекции"
    override val type = CommandType.SIMPLE
    override val args = listOf(CommandArgType.NONE)

    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        return Response(true, manager.getInfo())
    }
}
