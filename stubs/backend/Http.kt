/*
 * Part of the backend stand-in for the app's server (which is not in this repo): request context,
 * JSON and multipart helpers, and the error shape that extractErrorMessage reads.
 */
package id.ralmelin.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8

internal val gson = GsonBuilder().disableHtmlEscaping().create()

/** An answer other than 200: {"ok":false,"message":..} plus "errors" for validation. */
internal class ApiException(val status: Int, override val message: String, val errors: Map<String, List<String>>? = null) :
    RuntimeException(message) {
    fun body(): Map<String, Any> = buildMap {
        put("ok", false); put("message", message)
        errors?.let { put("errors", it) }
    }
}

internal fun fail(field: String, msg: String): Nothing = throw ApiException(422, msg, mapOf(field to listOf(msg)))
internal fun notFound(msg: String): Nothing = throw ApiException(404, msg)
internal fun conflict(msg: String): Nothing = throw ApiException(409, msg)

/** Collects validation errors per field; the first one becomes the message. */
internal class Errors {
    private val map = LinkedHashMap<String, MutableList<String>>()
    fun add(field: String, msg: String) { map.getOrPut(field) { mutableListOf() }.add(msg) }
    fun check(ok: Boolean, field: String, msg: String) { if (!ok) add(field, msg) }
    fun throwIfAny() { if (map.isNotEmpty()) throw ApiException(422, map.values.first().first(), map) }
}

/** One multipart/form-data part. */
internal class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, UTF_8)
    val isFile: Boolean get() = filename != null
}

/** One API request: path parameters, query, body, and the signed-in user once authenticated. */
internal class Call(val params: List<String>, val query: Map<String, String>, val headers: Headers, val body: ByteArray) {
    lateinit var user: UserRec
    val shop: Shop get() = user.shop
    val json: JsonObject by lazy {
        if (body.isEmpty()) JsonObject() else try {
            JsonParser.parseString(String(body, UTF_8)).asJsonObject
        } catch (e: Exception) { throw ApiException(400, "Format JSON tidak valid.") }
    }
    val parts: Map<String, Part> by lazy { parseMultipart(headers.getFirst("Content-Type"), body) }
    fun id(i: Int = 0): Int = params[i].toIntOrNull() ?: notFound("Data tidak ditemukan.")
    fun text(name: String): String? = parts[name]?.takeIf { !it.isFile }?.text?.trim()
}

internal fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), UTF_8)
    }

internal fun JsonObject.el(k: String): JsonElement? = get(k)?.takeIf { !it.isJsonNull }
internal fun JsonObject.str(k: String): String? = el(k)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.long(k: String): Long? = str(k)?.trim()?.toLongOrNull()
internal fun JsonObject.int(k: String): Int? = long(k)?.toInt()
internal fun JsonObject.bool(k: String): Boolean? = el(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let {
    if (it.isBoolean) it.asBoolean else it.asString.trim() in setOf("1", "true")
}
internal fun JsonObject.arr(k: String): JsonArray? = el(k)?.takeIf { it.isJsonArray }?.asJsonArray
internal fun JsonObject.obj(k: String): JsonObject? = el(k)?.takeIf { it.isJsonObject }?.asJsonObject

/** Minimal multipart/form-data parser: boundary from the Content-Type header, then each part's headers and bytes. */
internal fun parseMultipart(contentType: String?, body: ByteArray): Map<String, Part> {
    val boundary = contentType?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("boundary=") }
        ?.substringAfter('=')?.trim('"') ?: throw ApiException(400, "Permintaan harus multipart/form-data.")
    val data = "\r\n".toByteArray() + body
    val delimiter = "\r\n--$boundary".toByteArray()
    val parts = LinkedHashMap<String, Part>()
    var pos = indexOf(data, delimiter, 0)
    while (pos >= 0) {
        val start = pos + delimiter.size
        if (start + 1 < data.size && data[start] == '-'.code.toByte() && data[start + 1] == '-'.code.toByte()) break
        val next = indexOf(data, delimiter, start)
        val headerEnd = indexOf(data, "\r\n\r\n".toByteArray(), start)
        if (next < 0 || headerEnd < 0 || headerEnd > next) break
        val headers = String(data, start, headerEnd - start, UTF_8).split("\r\n")
        val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
        val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        val type = headers.firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }?.substringAfter(':')?.trim()
        if (name != null) parts[name] = Part(name, filename, type, data.copyOfRange(headerEnd + 4, next))
        pos = next
    }
    return parts
}

private fun indexOf(data: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - needle.size) {
        for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}
