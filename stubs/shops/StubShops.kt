/*
 * A stand-in for the shops whose public JSON the chat's shop readers read (feature/chat/Digikala.kt,
 * Torob.kt, Basalam.kt, Divar.kt over ShopHttp, and ProductImages for their pictures). It is not
 * those sites: loopback only, https on 127.0.0.1:443 (so it needs the right to bind that port),
 * answering each host with the fields the readers read, made up from the query or id it is asked
 * about (a search mints an id for its query; a product page is answered only for a minted id).
 *
 * The JVM is pointed at it by the surefire argLine in pom.xml: jdk.net.hosts.file = stubs/shops/hosts
 * (these hosts and localhost on 127.0.0.1; nothing else resolves) and javax.net.ssl.trustStore =
 * stubs/shops/trust.p12, which trusts the self-signed certificate in stubs/shops/shops.p12 (one EC
 * key, 100 years, a SAN per host; store password "present-stub", made with keytool).
 *
 * Start: StubShops.ensure() (idempotent; quiet when the port is bound already or may not be bound:
 * the readers then find nothing, as offline).
 */
package stubs.shops

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers are built from the request rather than looked up in a catalogue as on the real shops:
 * handle takes the Host header and the decoded query, answer picks the shop's branch, and mint
 * records each search's query under a shop-prefixed id in named. The product, review and detail
 * branches answer only ids found there, so a search must come before its page, and that pairing
 * lasts only while this JVM runs. Nothing on the picture hosts is fetched; any path there gets a
 * generated JPEG.
 */
object StubShops {
    private var server: HttpsServer? = null
    private val dir = File(System.getProperty("stub.shopsDir") ?: "stubs/shops")

    /** Queries by the ids their searches minted, per shop. */
    private val named = ConcurrentHashMap<String, String>()

    @JvmStatic
    @Synchronized
    fun ensure() {
        if (server != null) return
        val s = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 64)
        } catch (e: SocketException) {
            println("[stub] shops not started: ${e.message}")
            return
        }
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "shops.p12").inputStream().use { load(it, PASSWORD) } }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, PASSWORD) }.keyManagers, null, null)
        }
        s.httpsConfigurator = HttpsConfigurator(context)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-shops").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        println("[stub] shops on https://127.0.0.1:443/")
    }

    private val PASSWORD = "present-stub".toCharArray()

    private fun handle(ex: HttpExchange) {
        try {
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val path = ex.requestURI.path
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), UTF_8) }
            if (host in PICTURES) return send(ex, 200, picture(path), "image/jpeg")
            val body = answer(host, path, query) ?: return send(ex, 404, "{}".toByteArray(), JSON)
            send(ex, 200, body.toString().toByteArray(UTF_8), JSON)
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { send(ex, 500, "{}".toByteArray(), JSON) }
        } finally {
            runCatching { ex.close() }
        }
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** A positive id for [text] at [shop], remembered so that its page can be answered. */
    private fun mint(shop: String, text: String): Long =
        (abs(text.hashCode().toLong()) % 90_000_000 + 10_000_000).also { named["$shop|$it"] = text }

    private fun answer(host: String, path: String, q: Map<String, String>): JSONObject? = when {
        host == "api.digikala.com" && path == "/discovery/api/v2/search" -> {
            val text = q["q"].orEmpty()
            val id = mint("digikala", text)
            JSONObject().put("data", JSONObject().put("products", JSONArray().put(
                JSONObject().put("id", id).put("title_fa", text).put("images", JSONObject()),
            )))
        }
        host == "api.digikala.com" && path.startsWith("/product/v1/products/") -> {
            val id = path.removePrefix("/product/v1/products/").trim('/')
            named["digikala|$id"]?.let { text ->
                val price = price(text)
                JSONObject().put("data", JSONObject().put("product", JSONObject()
                    .put("id", id.toLong()).put("title_fa", "$text (دیجی‌کالا)")
                    .put("url", JSONObject().put("uri", "/product/dkp-$id/"))
                    .put("images", JSONObject()
                        .put("main", JSONObject().put("url", JSONArray().put("https://dkstatics-public.digikala.com/digikala-products/$id-1.jpg")))
                        .put("list", JSONArray().put(JSONObject().put("url", JSONArray().put("https://dkstatics-public.digikala.com/digikala-products/$id-2.jpg")))))
                    .put("default_variant", JSONObject().put("price", JSONObject()
                        .put("selling_price", price * 10).put("rrp_price", price * 12).put("discount_percent", 16)))
                    .put("rating", JSONObject().put("rate", 84).put("count", 37))
                    .put("specifications", JSONArray().put(JSONObject().put("attributes", JSONArray()
                        .put(JSONObject().put("title", "جستجو").put("values", JSONArray().put(text)))
                        .put(JSONObject().put("title", "شناسه").put("values", JSONArray().put(id))))))
                    .put("review", JSONObject().put("description", "معرفی آزمایشی «$text» از فروشگاه."))))
            }
        }
        host == "api.digikala.com" && path.startsWith("/v1/rate-review/products/") -> {
            val id = path.removePrefix("/v1/rate-review/products/").trim('/')
            named["digikala|$id"]?.let { text ->
                JSONObject().put("data", JSONObject().put("comments", JSONArray()
                    .put(JSONObject().put("body", "نظر آزمایشی دربارهٔ «$text»: راضی بودم.").put("rate", 4).put("review_user_type", "buyer"))))
            }
        }
        host == "api.torob.com" && path == "/v4/base-product/search/" -> {
            val text = q["q"].orEmpty()
            val key = UUID.nameUUIDFromBytes(text.toByteArray(UTF_8)).toString().also { named["torob|$it"] = text }
            JSONObject().put("results", JSONArray().put(JSONObject().put("random_key", key)))
        }
        host == "api.torob.com" && path == "/v4/base-product/details-log-click/" -> {
            val key = q["prk"].orEmpty()
            named["torob|$key"]?.let { text ->
                val price = price(text)
                JSONObject().put("name1", "$text (ترب)").put("price", price)
                    .put("image_url", "https://image.torob.com/base/images/$key.jpg")
                    .put("web_client_absolute_url", "/p/$key/")
                    .put("structural_specs", JSONObject().put("headers", JSONArray().put(JSONObject().put("specs", JSONObject().put("جستجو", text)))))
                    .put("products_info", JSONObject().put("result", JSONArray()
                        .put(JSONObject().put("shop_name", "فروشگاه یک").put("price", price).put("page_url", "https://torob.com/p/$key/1"))
                        .put(JSONObject().put("shop_name", "فروشگاه دو").put("price", price + 25_000))))
            }
        }
        host == "search.basalam.com" && path == "/ai-engine/api/v2.0/product/search" ->
            JSONObject().put("products", JSONArray().put(JSONObject().put("id", mint("basalam", q["q"].orEmpty()))))
        host == "core.basalam.com" && path.startsWith("/v3/products/") -> {
            val id = path.removePrefix("/v3/products/").trim('/')
            named["basalam|$id"]?.let { text ->
                val price = price(text)
                JSONObject().put("title", "$text (باسلام)").put("price", price * 10).put("primary_price", price * 12)
                    .put("photo", JSONObject().put("original", "https://statics.basalam.com/public/$id.jpg"))
                    .put("vendor", JSONObject().put("identifier", "stub-shop").put("title", "غرفهٔ آزمایشی"))
                    .put("rating", "4.2").put("review_count", 12).put("description", "معرفی آزمایشی «$text» در باسلام.")
            }
        }
        host == "api.divar.ir" && path.startsWith("/v8/posts-v2/web/") -> {
            val token = path.removePrefix("/v8/posts-v2/web/").trim('/')
            fun widget(type: String, data: JSONObject) = JSONObject().put("widget_type", type).put("data", data)
            JSONObject().put("sections", JSONArray().put(JSONObject().put("widgets", JSONArray()
                .put(widget("LEGEND_TITLE_ROW", JSONObject().put("title", "آگهی آزمایشی $token")))
                .put(widget("UNEXPANDABLE_ROW", JSONObject().put("title", "قیمت").put("value", "%,d تومان".format(price(token)))))
                .put(widget("DESCRIPTION_ROW", JSONObject().put("text", "توضیح آزمایشی آگهی.")))
                .put(widget("IMAGE_CAROUSEL", JSONObject().put("items", JSONArray().put(
                    JSONObject().put("image", JSONObject().put("url", "https://s100.divarcdn.com/static/$token.jpg")),
                )))))))
        }
        else -> null
    }

    /**
     * Unlike a real shop's price, this one comes from the text's hash alone, so the same query
     * always gets the same price: 400,000 plus (|hash| mod 400) × 10,000, which gives a value from
     * 400,000 to 4,390,000.
     */
    private fun price(text: String) = 400_000L + abs(text.hashCode().toLong()) % 400 * 10_000

    private val PICTURES = setOf("dkstatics-public.digikala.com", "image.torob.com", "statics.basalam.com", "s100.divarcdn.com")

    /** A small JPEG coloured from [path]. */
    private fun picture(path: String): ByteArray {
        // Unlike the shops' real photos, every picture is a 480×360 block of one colour. The
        // colour comes from the path's hash with 0x404040 OR-ed in, so no channel is below 0x40,
        // and the same path always gives the same colour.
        val image = BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(path.hashCode() or 0x404040)
            fillRect(0, 0, 480, 360)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    private const val JSON = "application/json; charset=utf-8"
}
