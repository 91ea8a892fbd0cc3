/*
 * Sends JSON requests to the configured API: get encodes its parameters into a query string, get
 * and post both go through request, and request runs a SendCall on the IO dispatcher. It turns
 * SslFailure into an ApiException with code "network" and status 0.
 */
package app.media.model

import app.core.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder
import javax.net.ssl.SSLException

class ApiClient(val prefs: AppPreferences) {

    /**
     * SendCall invokes this on the IO thread when a response has status 401, just before it throws
     * the ApiException.
     */
    var unauthorizedHandler: (() -> Unit)? = null

    @Volatile
    var plainHttp = false

    suspend fun get(path: String, params: Map<String, Any>): JSONObject {
        // Both keys and values are form-encoded, so {"q": "a b", "n": 2} becomes "?q=a+b&n=2". An
        // empty map adds nothing.
        val query = if (params.isEmpty()) "" else params.entries.joinToString("&", "?") {
            URLEncoder.encode(it.key, "UTF-8") + "=" +
                URLEncoder.encode(it.value.toString(), "UTF-8")
        }
        return request("GET", path + query, null)
    }

    suspend fun post(path: String, body: JSONObject?): JSONObject = request("POST", path, body)

    // A TLS failure is a network error: the request is not sent again over plain HTTP.
    private suspend fun request(method: String, path: String, body: JSONObject?): JSONObject =
        try {
            withContext(Dispatchers.IO) { SendCall(this@ApiClient, path, body, method).send() }
        } catch (e: SslFailure) {
            throw ApiException("network", "网络连接失败：${e.cause?.message}", 0)
        }

    class SslFailure(cause: SSLException) : Exception(cause)

    companion object {
        @JvmStatic
        suspend fun fetchHome(client: ApiClient): JSONObject = client.get("/api/v1/home", emptyMap())
    }
}
