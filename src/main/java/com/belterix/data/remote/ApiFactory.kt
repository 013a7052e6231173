package com.belterix.data.remote

import com.belterix.auth.SessionStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the clients of the garage's server. The server's address is the setting
 * `belterix.api.baseUrl` (a system property), and this machine when it is not set.
 */
object ApiFactory {
    private const val BASE_URL_SETTING = "belterix.api.baseUrl"
    private const val DEFAULT_BASE_URL = "http://localhost:8080/"

    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()

    private val baseUrl: HttpUrl
        get() = System.getProperty(BASE_URL_SETTING, DEFAULT_BASE_URL).toHttpUrl()

    /**
     * Every request carries the stored access token. A 401 answer to a request that carried one
     * means the session has ended, and onUnauthorized is called.
     */
    fun create(sessionStore: SessionStore, onUnauthorized: () -> Unit): BelteRixApi {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = sessionStore.accessToken?.takeIf { it.isNotBlank() }
                val request = chain.request().newBuilder()
                    .apply { token?.let { header("Authorization", "Bearer $it") } }
                    .build()
                chain.proceed(request).also { response ->
                    if (response.code == 401 && token != null) onUnauthorized()
                }
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(BelteRixApi::class.java)
    }

    /** The stream stays open between events, so reads never time out. */
    fun createRealtimeClient(): OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    fun realtimeStreamUrl(token: String): String = baseUrl.newBuilder()
        .addPathSegments("api/v1/realtime/stream")
        .addQueryParameter("token", token)
        .build()
        .toString()

    fun realtimeReplayUrl(token: String, sinceId: String): String = baseUrl.newBuilder()
        .addPathSegments("api/v1/realtime/replay")
        .addQueryParameter("token", token)
        .addQueryParameter("sinceId", sinceId)
        .build()
        .toString()
}
