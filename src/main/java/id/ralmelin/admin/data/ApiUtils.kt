/*
 * Helpers shared by API callers. formatRp renders rupiah amounts, and extractErrorMessage turns a
 * failed Retrofit Response's error body into one message to show, falling back instead of
 * throwing.
 */
package id.ralmelin.admin.data

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.text.NumberFormat
import java.util.Locale
import retrofit2.Response

/**
 * Indonesian grouping uses dots, so 1500000 becomes "Rp 1.500.000".
 */
fun formatRp(amount: Long): String {
    val nf = NumberFormat.getInstance(Locale("id", "ID"))
    return "Rp ${nf.format(amount)}"
}

/**
 * Ekstrak pesan error dari body error: pesan validasi pertama di {errors:{field:[pesan...]}}
 * diutamakan, lalu {message}, selain itu [fallback].
 */
fun extractErrorMessage(res: Response<*>, fallback: String): String {
    val raw = try { res.errorBody()?.string() } catch (_: Exception) { null }
    if (raw.isNullOrBlank()) return fallback
    return try {
        val obj = JsonParser.parseString(raw).asJsonObject
        // The first entry under errors wins. {"errors":{"email":["taken"]},"message":"Bad"} yields
        // "taken". A non-string element throws, which leads to the Gson retry.
        val firstFieldErr = obj.takeIf { it.has("errors") && it.get("errors").isJsonObject }
            ?.getAsJsonObject("errors")
            ?.entrySet()
            ?.firstOrNull()
            ?.value
            ?.let { arr -> if (arr.isJsonArray && arr.asJsonArray.size() > 0) arr.asJsonArray[0].asString else null }
        val msg = obj.get("message")?.takeIf { !it.isJsonNull }?.asString
        firstFieldErr?.takeIf { it.isNotBlank() } ?: msg?.takeIf { it.isNotBlank() } ?: fallback
    } catch (_: Exception) {
        try {
            // Reached on non-object JSON or malformed fields. Any failure here yields fallback.
            Gson().fromJson(raw, ApiError::class.java)?.message?.takeIf { it.isNotBlank() } ?: fallback
        } catch (_: Exception) { fallback }
    }
}
