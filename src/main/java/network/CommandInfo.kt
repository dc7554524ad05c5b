/*
 * Serializable description of one command, returned in Response.commandsData by sync.
 */
package network

import commands.CommandArgType
import commands.CommandType
import kotlinx.serialization.Serializable

@Serializable
data class CommandInfo(
    val name: String,
    val description: String,
    val args: List<CommandArgType>,
    val type: CommandType
)
