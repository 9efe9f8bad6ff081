package im.grouvi.app.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import im.grouvi.app.AppSession
import im.grouvi.app.GsonFactory
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The API server's Retrofit service. Every request carries the device id and, once logged in, the
 * session token.
 */
object ApiClient {
    /** The API server's address: the system property api.base.url, else port 8080 of this machine. */
    val baseUrl: String get() = System.getProperty("api.base.url") ?: "http://localhost:8080/"

    private var built: Pair<String, ApiService>? = null

    // Rebuilt when the base URL setting changes, so a server started later is reached.
    @get:JvmName("service")
    val service: ApiService
        @Synchronized get() = baseUrl.let { url ->
            built?.takeIf { it.first == url }?.second ?: Retrofit.Builder().baseUrl(url)
                .client(OkHttpClient.Builder().addInterceptor { chain ->
                    val request = chain.request().newBuilder().header("X-Device-Id", AppSession.getDeviceId())
                    AppSession.getToken()?.let { request.header("Authorization", "Bearer $it") }
                    chain.proceed(request.build())
                }.build())
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ApiService::class.java).also { built = url to it }
        }

    fun getService() = service

    /** The JSON body that the server sent with an HTTP error, e.g. {"error": "Wrong code"}; null otherwise. */
    fun errorOf(e: Throwable): JsonObject? =
        runCatching { JsonParser.parseString((e as HttpException).response()!!.errorBody()!!.string()).asJsonObject }.getOrNull()
}
