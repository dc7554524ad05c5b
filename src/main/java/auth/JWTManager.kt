/*
 * Issues and checks HMAC-SHA256 signed JWTs whose subject holds a user id, with one secret backing
 * both the signer and the verifier. createJWT stamps issuer, issue time and expiry in UTC, while
 * validateJWT and getUserId decode with the same verifier and turn any failure into false or null.
 */
package auth

import io.fusionauth.jwt.JWTExpiredException
import io.fusionauth.jwt.JWTUnavailableForProcessingException
import io.fusionauth.jwt.Signer
import io.fusionauth.jwt.Verifier
import io.fusionauth.jwt.domain.JWT
import io.fusionauth.jwt.hmac.HMACSigner
import io.fusionauth.jwt.hmac.HMACVerifier
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * The default secret is read when the object is built, so a missing JWT_SECRET throws
 * IllegalStateException at construction.
 */
class JWTManager(
    private val jwtSecret: String = System.getenv("JWT_SECRET") ?: error("JWT_SECRET not set"),
    private val issuer: String = "issuer.example"
) {
    private val signer: Signer = HMACSigner.newSHA256Signer(jwtSecret)
    private val verifier: Verifier = HMACVerifier.newVerifier(jwtSecret)

    fun createJWT(expiredAfterMinutes: Long, userId: String): String {
        val jwt = JWT()
            .setIssuer(issuer)
            .setIssuedAt(ZonedDateTime.now(ZoneOffset.UTC))
            .setSubject(userId)
            .setExpiration(ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(expiredAfterMinutes))
        return JWT.getEncoder().encode(jwt, signer)
    }

    // Valid only if the signature checks out, the token is not expired and it belongs to userId
    fun validateJWT(jwt: String, userId: String): Boolean = try {
        JWT.getDecoder().decode(jwt, verifier).subject == userId
    } catch (e: JWTExpiredException) {
        false
    } catch (e: JWTUnavailableForProcessingException) {
        false
    } catch (e: Exception) {
        false
    }

    fun getUserId(jwt: String): String? = try {
        // Any decode failure, including a bad signature or an expired token, yields null.
        JWT.getDecoder().decode(jwt, verifier).subject
    } catch (e: Exception) {
        null
    }
}
