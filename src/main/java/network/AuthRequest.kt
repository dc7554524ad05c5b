/*
 * Credentials for login or registration, chosen by AuthType.
 */
package network

import kotlinx.serialization.Serializable

enum class AuthType {
    LOGIN,
    REGISTER
}

@Serializable
data class AuthRequest(val type: AuthType, val login: String, val password: String)
