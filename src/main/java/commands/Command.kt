/*
 * Command contract: metadata fields plus execute, which answers a Response for a user.
 */
package commands

import models.HumanBeing
import network.Response

interface Command {
    val name: String
    val description: String
    val args: List<CommandArgType>
    val type: CommandType

    fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response
}
