// Stand-in for Google's ID tokens, for tests and the start command: the sign-in stand-in makes an
// unsigned JWT with makeIdToken, and the stand-in account server reads it back with readIdToken.
package dev.telsalio.stubs

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** The claims of an ID token that the stand-in server uses. */
data class IdTokenClaims(val sub: String, val email: String, val name: String, val nonce: String?)

private const val GOOGLE_ISSUER = "https://accounts.google.com"
private const val TOKEN_LIFETIME_SECONDS = 3600L

/** An unsigned JWT (alg "none", empty signature) with Google's claims and the request's nonce. */
fun makeIdToken(sub: String, email: String, name: String, nonce: String): String {
    val header = buildJsonObject { put("alg", "none"); put("typ", "JWT") }
    val now = System.currentTimeMillis() / 1000
    val payload = buildJsonObject {
        put("sub", sub); put("email", email); put("name", name); put("nonce", nonce)
        put("iss", GOOGLE_ISSUER); put("iat", now); put("exp", now + TOKEN_LIFETIME_SECONDS)
    }
    return "${base64Url(header.toString())}.${base64Url(payload.toString())}."
}

/** The claims of a token made by [makeIdToken], or null when it is not one or has expired. */
fun readIdToken(token: String): IdTokenClaims? {
    // Only the payload is read: unlike verification of a real Google ID token, neither the
    // signature nor the audience is checked, and a token with no exp claim never expires here.
    val parts = token.split('.')
    if (parts.size != 3) return null
    val payload = try {
        Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
    } catch (e: IllegalArgumentException) {
        return null
    }
    val iss = payload.text("iss")
    if (iss != GOOGLE_ISSUER && iss != "accounts.google.com") return null
    val exp = payload["exp"]?.jsonPrimitive?.longOrNull
    if (exp != null && exp * 1000 < System.currentTimeMillis()) return null
    val sub = payload.text("sub") ?: return null
    return IdTokenClaims(sub, payload.text("email") ?: return null, payload.text("name") ?: "", payload.text("nonce"))
}

private fun JsonObject.text(key: String): String? = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content

private fun base64Url(text: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())
