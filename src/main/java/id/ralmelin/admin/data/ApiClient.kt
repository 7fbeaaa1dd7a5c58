/*
 * Builds the Retrofit RalmelinApi over an OkHttp client whose interceptor stamps every request
 * with a JSON Accept header and, when a token exists, a bearer Authorization header.
 */
package id.ralmelin.admin.data

import id.ralmelin.admin.BuildConfig
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * The backend address: BuildConfig.BASE_URL, unless the system property ralmelin.baseUrl points
     * runs and tests elsewhere (the backend stand-in on this machine). Retrofit needs the final
     * slash.
     */
    private fun baseUrl(): String = (System.getProperty("ralmelin.baseUrl") ?: BuildConfig.BASE_URL).trimEnd('/') + "/"

    fun create(session: SessionManager): RalmelinApi {
        // Reads the token afresh on each request, blocking the OkHttp thread until getToken
        // returns, so a changed session needs no new client.
        val authInterceptor = Interceptor { chain ->
            val token = runBlocking { session.getToken() }
            val req = chain.request().newBuilder()
                .header("Accept", "application/json")
                .apply { if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") }
                .build()
            chain.proceed(req)
        }
        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()
        // Gson turns response bodies into the data classes, so their field defaults cover omitted
        // keys.
        return Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RalmelinApi::class.java)
    }
}
