// Stand-in for the app's account server, for tests and the start command: the small JSON, time and
// error helpers its handlers share.
package dev.telsalio.stubs

import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** A refusal the handler turns into its status and the `{"code": ...}` body the app reads. */
internal class Refusal(val status: Int, val code: String) : Exception(code)

internal fun refuse(status: Int, code: String): Nothing = throw Refusal(status, code)

/** A JSON object from pairs of plain Kotlin values (strings, numbers, booleans, lists, maps, null). */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to toJson(it.second) })

internal fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(value.map(::toJson))
    else -> error("No JSON form for ${value::class}")
}

internal fun readJsonFile(dir: File, name: String): JsonObject = Json.parseToJsonElement(File(dir, name).readText()).jsonObject

/** The request body as a JSON object; an empty body is an empty object. */
internal fun parseBody(text: String): JsonObject = try {
    if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
} catch (e: IllegalArgumentException) {
    refuse(400, "bad_request")
}

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
internal fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
internal fun JsonObject.objects(key: String): List<JsonObject> = this[key]?.jsonArray?.map { it.jsonObject } ?: emptyList()
internal fun JsonObject.ints(key: String): List<Int> = this[key]?.jsonArray?.mapNotNull { (it as JsonPrimitive).intOrNull } ?: emptyList()
internal fun JsonObject.strings(key: String): List<String> = this[key]?.jsonArray?.map { (it as JsonPrimitive).content } ?: emptyList()
internal fun JsonObject.sub(key: String): JsonObject = this[key]!!.jsonObject

/** ISO-8601 instant in whole seconds, the form the app parses with Instant.parse. */
internal fun iso(millis: Long): String = Instant.ofEpochSecond(millis / 1000).toString()
