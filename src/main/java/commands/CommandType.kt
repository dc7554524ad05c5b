/*
 * Command categories reported in CommandInfo; SIMPLE is the only one.
 */
package commands

enum class CommandType {
    SIMPLE
}
