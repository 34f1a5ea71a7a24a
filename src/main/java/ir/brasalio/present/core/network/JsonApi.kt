/*
 * Wraps an OkHttp client rooted at one base URL to send JSON requests, upload and download raw
 * bytes, and read server-sent event lines. The public JSON methods go through request, which
 * serialises the body, into send, which builds the URL and headers, runs the call on the IO
 * dispatcher and parses the reply. Non-success statuses become ApiFailure carrying the HTTP code.
 * eventLines uses a second client derived from the first, so both share one connection pool.
 */
package ir.brasalio.present.core.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Redirects and connection retries are off; streams shares the client's pool but has no call timeout.
class JsonApi(baseUrl: String, idleConnectionMillis: Long = IDLE_CONNECTION_MILLIS) {
    /**
     * Parsed once here, so a malformed base URL makes construction throw instead of failing on the
     * first call.
     */
    private val base = baseUrl.toHttpUrl()
    /**
     * At most five idle connections are kept, each for idleConnectionMillis; the 20-second call
     * timeout covers the whole exchange, body included.
     */
    private val client = OkHttpClient.Builder()
        .connectionPool(ConnectionPool(5, idleConnectionMillis, TimeUnit.MILLISECONDS))
        .followRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(20, TimeUnit.SECONDS).build()
    /**
     * A zero call timeout disables the overall limit, so a stream may stay open indefinitely as
     * long as bytes keep arriving within the read timeout.
     */
    private val streams = client.newBuilder().callTimeout(0, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    suspend fun post(path: String, body: JSONObject, access: String? = null): JSONObject =
        request("POST", path, access, emptyMap(), body)
    suspend fun postBytes(path: String, bytes: ByteArray, mediaType: String, access: String?): JSONObject =
        send("POST", path, access, emptyMap(), bytes.toRequestBody(mediaType.toMediaType()))
    suspend fun getBytes(path: String, access: String?): ByteArray = withContext(Dispatchers.IO) {
        // Unlike send, any non-success status throws ApiFailure without reading an error body, and
        // a successful body is buffered fully into memory.
        val request = Request.Builder().url(base.newBuilder().addPathSegments(path).build()).header("Authorization", "Bearer $access").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiFailure(response.code, null, null)
            response.body?.bytes() ?: throw IOException("Missing image")
        }
    }

    suspend fun get(path: String, query: Map<String, String>, access: String?): JSONObject =
        request("GET", path, access, query, null)

    suspend fun patch(path: String, body: JSONObject, access: String?): JSONObject =
        request("PATCH", path, access, emptyMap(), body)

    suspend fun delete(path: String, access: String?): JSONObject = request("DELETE", path, access, emptyMap(), null)

    // `readTimeoutSeconds` bounds the quiet time between arriving bytes, not the whole stream.
    suspend fun eventLines(path: String, after: Long, access: String?, readTimeoutSeconds: Long = 30, onLine: suspend (String) -> Unit) = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(base.newBuilder().addPathSegments(path).build()).header("Accept", "text/event-stream").header("Authorization", "Bearer $access").header("Last-Event-ID", after.toString()).build()
        // Only a non-default value builds another client; newBuilder keeps the shared pool, so for
        // example 60 gives a 60-second quiet limit on the same connections.
        val stream = if (readTimeoutSeconds == 30L) streams else streams.newBuilder().readTimeout(readTimeoutSeconds, TimeUnit.SECONDS).build()
        val call = stream.newCall(request)
        // Cancelling the coroutine cancels the call, so a blocked read ends at once instead of waiting for the read timeout.
        val abort = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } catch (error: Throwable) {
                call.cancel()
                throw error
            }
        }
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw ApiFailure(response.code, null, null)
                val body = response.body ?: throw IOException("Missing event stream")
                val type = body.contentType()
                // Only type and subtype are compared, so a parameter such as a charset still
                // passes.
                if (type?.type != "text" || type.subtype != "event-stream") throw IOException("Unexpected event stream content type")
                val source = body.source()
                while (!source.exhausted()) {
                    // Stop reading as soon as the coroutine is cancelled.
                    coroutineContext.ensureActive()
                    // Bounded: an unterminated line from a broken peer must fail fast instead of growing the buffer until memory is gone.
                    onLine(source.readUtf8LineStrict(131072L))
                }
            }
        } catch (error: IOException) {
            // A stream cancelled on purpose surfaces as an IOException; report the cancellation instead.
            coroutineContext.ensureActive()
            throw error
        } finally {
            // withContext waits for its children and the watcher would otherwise wait forever, so
            // it must be ended on normal completion and on failure alike.
            abort.cancel()
        }
    }

    /**
     * GET and DELETE pass null here, so no body is attached to those requests.
     */
    private suspend fun request(method: String, path: String, access: String?, query: Map<String, String>, body: JSONObject?): JSONObject =
        send(method, path, access, query, body?.toString()?.toRequestBody("application/json".toMediaType()))

    private suspend fun send(method: String, path: String, access: String?, query: Map<String, String>, body: okhttp3.RequestBody?): JSONObject = withContext(Dispatchers.IO) {
        // The path is split on slashes into segments appended to the base path; query entries are
        // encoded and appended in the map's iteration order.
        val url = base.newBuilder().addPathSegments(path).apply { query.forEach { (key, value) -> addQueryParameter(key, value) } }.build()
        val request = Request.Builder().url(url).header("Accept", "application/json").method(method, body).apply {
            access?.let { header("Authorization", "Bearer $it") }
        }.build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // An unparseable body or one without an error object yields null, so ApiFailure
                // then receives a null code and message.
                val error = runCatching { JSONObject(raw).optJSONObject("error") }.getOrNull()
                throw ApiFailure(response.code, error?.optString("code"), error?.optString("message"))
            }
            // A blank success body, as with a 204 reply, becomes an empty object; any other text
            // must be a JSON object or this throws.
            if (raw.isBlank()) JSONObject() else JSONObject(raw)
        }
    }
}
