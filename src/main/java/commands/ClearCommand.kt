/*
 * Deletes the calling user's elements from the repository, then from the in-memory collection, and
 * reports the repository's deletion count.
 */
package commands

import collection.CollectionManager

import database.Repository

import java.util.UUID

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

import models.HumanBeing

import network.Response

@Serializable
class ClearCommand(
    @Contextual
    private val manager: CollectionManager,
    @Contextual
    private val repository: Repository
) : Command {
    override val name: String = "clear"
    override val description: String = "очистить коллекцию"
    override val args: List<CommandArgType> = listOf(CommandArgType.NONE)
    override val type: CommandType = CommandType.SIMPLE

    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        // A blank id fails here; a non-blank id that is not a UUID makes fromString throw.
        if (userId.isBlank()) {
            return Response(false, "Не удалось определить пользователя.")
        }

        val ownerId = UUID.fromString(userId)
        val deletedCount = repository.deleteByOwner(ownerId)

        // filter builds a separate list, so removeById never changes the collection mid-iteration.
        val toRemove = manager.getAll().filter { it.ownerId == ownerId }
        toRemove.forEach { manager.removeById(it.id!!) }

        return Response(true, "Удалено объектов: $deletedCount.")
    }
}
