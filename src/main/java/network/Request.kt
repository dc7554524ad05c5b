/*
 * Client command call; jwt and userId are required, while args and humanBeing are optional.
 */
package network

import kotlinx.serialization.Serializable
import models.HumanBeing

@Serializable
data class Request(
    val commandName: String,
    val args: List<String> = emptyList(),
    val humanBeing: HumanBeing? = null,
    val jwt: String,
    val userId: String
)
