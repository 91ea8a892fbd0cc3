/*
 * Performs one HTTP exchange for ApiClient. send builds the URL from prefs.apiBase, switching
 * https to http when plainHttp is set, and adds the device headers. exchange then writes the body,
 * reads the response (gunzipping it when needed) and unwraps the ok/data envelope. IO failures
 * become ApiException "network" with status 0. A TLS failure on an https URL is instead thrown as
 * ApiClient.SslFailure for request to convert.
 */
package app.media.model

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.SSLException

internal class SendCall(private val client: ApiClient,
                        private val path: String,
    private val body: JSONObject?,
                        private val method: String) {

    internal fun send(): JSONObject {
        val base = client.prefs.apiBase
        val effectiveBase = if (client.plainHttp && base.startsWith("https://")) {
            "http://" + base.removePrefix("https://")
        } else base
        val url = effectiveBase + path
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 8000
        conn.readTimeout = 15000
        conn.setRequestProperty("Accept-Encoding", "gzip")
        conn.setRequestProperty("X-Device-Id", client.prefs.deviceId)
        conn.setRequestProperty("X-Device-Token", client.prefs.token)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            return exchange(conn)
        } catch (e: SSLException) {
            // An SSLException on a URL that is already http becomes an ordinary network error.
            if (url.startsWith("https://")) throw ApiClient.SslFailure(e)
            throw networkError(e)
        } catch (e: IOException) {
            throw networkError(e)
        } finally {
            // Runs on success and on every thrown exception.
            conn.disconnect()
        }
    }

    private fun exchange(conn: HttpURLConnection): JSONObject {
        if (body != null) {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        // Statuses of 400 and above are read from errorStream. If that stream is null, the result
        // is "http_<code>".
        val raw = (if (code >= 400) conn.errorStream else conn.inputStream)
            ?: throw ApiException("http_$code", "服务器无响应（$code）", code)
        val stream = if ("gzip".equals(conn.contentEncoding, true)) GZIPInputStream(raw) else raw
        val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val json = try { JSONObject(text) } catch (e: Throwable) {
            throw ApiException("bad_response", "服务器返回格式错误（$code）", code)
        }
        // A body that has no "ok" field counts as a failure, even when the status is 200.
        if (!json.optBoolean("ok")) {
            val err = json.optJSONObject("error")
            val apiErr = ApiException(
                err?.optString("code", null) ?: "http_$code",
                err?.optString("message", null) ?: "请求失败（$code）",
                code,
            )
            // Only status 401 triggers the handler, and the error code in the body does not
            // matter.
            if (apiErr.status == HttpURLConnection.HTTP_UNAUTHORIZED) client.unauthorizedHandler?.invoke()
            throw apiErr
        }
        // A successful reply without a "data" object yields an empty JSONObject rather than null.
        return json.optJSONObject("data") ?: JSONObject()
    }

    private fun networkError(e: Exception): ApiException =
        ApiException("network", "网络连接失败：${e.message ?: e.javaClass.simpleName}", 0)
}
