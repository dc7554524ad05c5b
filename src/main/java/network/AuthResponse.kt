/*
 * Auth reply; ServerTest expects null token and userId on refusal.
 */
package network

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val success: Boolean, val message: String, val token: String?, val userId: String?)
