/*
 * Argument kinds a command can declare; NONE is the only one.
 */
package commands

enum class CommandArgType {
    NONE
}
