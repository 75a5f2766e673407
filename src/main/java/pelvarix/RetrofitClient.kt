/*
 * Performs plain GET requests of absolute URLs through Retrofit over an OkHttp client that adds a
 * user agent and keeps cookies in memory. getInstance keeps one shared instance and replaces it
 * whenever a different user agent is requested. Each request sets a base URL from the target's
 * scheme and host, builds a service and passes the full URL through @Url, which Retrofit uses in
 * place of the base.
 */
package pelvarix

import android.net.Uri
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url

class RetrofitClient(userAgent: String) {

    /**
     * Delegates every check to the platform's default HTTPS hostname verifier.
     */
    private val hostnameVerifier: HostnameVerifier = HostnameVerifier { hostname: String, session: SSLSession -> HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session) }
    private var retrofitBuilder: Retrofit.Builder? = null

    companion object {
        @Volatile
        private var instance: RetrofitClient? = null
        private var userAgent: String? = null

        @Throws(NoSuchAlgorithmException::class, KeyStoreException::class, KeyManagementException::class)
        fun getInstance(userAgent: String): RetrofitClient {
            return synchronized(this) {
                // The comparison uses the agent stored by the init block of the last constructed
                // client. For example, "A" then "A" reuses the client, while a following "B"
                // builds a new one.
                if (instance == null || this.userAgent != userAgent) {
                    instance = RetrofitClient(userAgent)
                    Logger.d("RetrofitClient", "create a new instance")
                }
                instance
            }!!
        }
    }

    private interface RetrofitService {
        @GET
        fun fetchUrl(@Url url: String?): Call<ResponseBody>
    }


    init {
        // Every construction overwrites the stored agent, including one made outside getInstance.
        Companion.userAgent = userAgent
        retrofitBuilder = Retrofit.Builder()
        val interceptor: Interceptor = UserAgentInterceptor(userAgent)
        val okHttpclient = createOkHttpClient(interceptor, InMemoryCookieJar())
        retrofitBuilder?.client(okHttpclient)
    }

    @Throws(NoSuchAlgorithmException::class, KeyStoreException::class, KeyManagementException::class)
    private fun createOkHttpClient(interceptor: Interceptor, cookieJar: CookieJar): OkHttpClient {
        // Redirects are not followed, so a 3xx response is returned as is. Connecting and reading
        // each time out after 3000 ms.
        val builder: OkHttpClient.Builder = OkHttpClient.Builder().addInterceptor(interceptor).followRedirects(false).cookieJar(cookieJar)
            .connectTimeout(3000, TimeUnit.MILLISECONDS)
            .hostnameVerifier(hostnameVerifier)
            .readTimeout(3000, TimeUnit.MILLISECONDS)
        return builder.build()
    }

    private fun getBaseUrl(url: String?): String {
        val uri = Uri.parse(url ?: return "")
        return uri.scheme + "://" + uri.host
    }

    /**
     * Blocks the calling thread until the response arrives. Any exception, including a rejected
     * URL or a timeout, yields null. Non-2xx responses are returned rather than treated as
     * failures.
     */
    fun getResponse(url: String?): Response<ResponseBody>? {
        try {
            return retrofitBuilder?.baseUrl(getBaseUrl(url))?.build()?.create(RetrofitService::class.java)?.fetchUrl(url)?.execute()
        } catch (e: Exception) {
            Logger.d("RetrofitClient", "Response<ResponseBody> getResponse(String url) fail")
        }
        return null
    }

    fun getResponseAsync(url: String?, callback: Callback<ResponseBody>) {
        try {
            // Only exceptions raised while building or enqueuing the call are caught here; network
            // failures are delivered to callback.onFailure.
            retrofitBuilder?.baseUrl(getBaseUrl(url))?.build()?.create(RetrofitService::class.java)?.fetchUrl(url)?.enqueue(callback)
        } catch (e: java.lang.Exception) {
            Logger.d("RetrofitClient", "getResponse(String url, Callback<ResponseBody> callback) fail")
        }
    }

}
