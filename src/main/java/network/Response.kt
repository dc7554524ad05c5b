/*
 * Command reply; commandsData defaults to null and carries sync's command list.
 */
package network

import kotlinx.serialization.Serializable

@Serializable
data class Response(
    val success: Boolean,
    val message: String,
    val commandsData: List<CommandInfo>? = null
)
