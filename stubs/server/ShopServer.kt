// Stands in for the shop's REST API (EndPoint.apiBase), which tests cannot reach: a small HTTP
// server on localhost that serves products, FAQs, FAQ types, device tokens and advertising ids
// under /v1/, from the data in stubs/server/shop.json.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.FileReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class ShopServer(dataFile: String = "stubs/server/shop.json") {
    private val gson = Gson()
    private val data: JsonObject = FileReader(dataFile).use { gson.fromJson(it, JsonObject::class.java) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val apiKeys: Set<String> = data.getAsJsonArray("apiKeys").map { it.asString }.toSet()
    val deviceTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val advertisingIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** The api key each device token or advertising id was last posted with. */
    val postedWith: MutableMap<String, String> = ConcurrentHashMap()
    /** Every request as "METHOD /path?decoded query", in arrival order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val port: Int get() = server.address.port
    val url: String get() = "http://localhost:$port$PREFIX"

    fun start(): ShopServer {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val uri = ex.requestURI
        requests.add(ex.requestMethod + " " + uri.path + (uri.query?.let { "?$it" } ?: ""))
        val key = ex.requestHeaders.getFirst("x-apikey")
        if (!uri.path.startsWith(PREFIX)) return reply(ex, 404, error("not found"))
        if (uri.path.startsWith(PREFIX + "images/")) return image(ex, uri.path.hashCode())
        if (key == null || key !in apiKeys) return reply(ex, 401, error("invalid api key"))
        val query = (uri.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val pair = it.split("=", limit = 2)
            pair[0] to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
        val route = ex.requestMethod + " " + uri.path.removePrefix(PREFIX)
        when {
            route == "GET products" -> reply(ex, 200, page(data.getAsJsonArray("products"), query, 4))
            route == "GET faqs" -> reply(ex, 200, page(data.getAsJsonArray("faqs"), query, 4))
            route == "GET faq-types" -> reply(ex, 200, data.getAsJsonArray("faqTypes"))
            route == "POST device-tokens" -> add(ex, "token", deviceTokens, key)
            route == "POST advertising-ids" -> add(ex, "advertising_id", advertisingIds, key)
            route.startsWith("DELETE device-tokens/") -> {
                val token = route.removePrefix("DELETE device-tokens/")
                if (deviceTokens.remove(token)) reply(ex, 200, JsonObject().apply { addProperty("deleted", token) })
                else reply(ex, 404, error("unknown token"))
            }
            else -> reply(ex, 404, error("not found"))
        }
    }

    /** Stores the string the JSON body holds under [field]; 400 when there is none. */
    private fun add(ex: HttpExchange, field: String, into: MutableSet<String>, key: String) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val value = runCatching { gson.fromJson(body, JsonObject::class.java).get(field).asString }.getOrNull()
        if (value.isNullOrEmpty()) return reply(ex, 400, error("$field missing"))
        into.add(value)
        postedWith[value] = key
        reply(ex, 201, JsonObject().apply { addProperty(field, value) })
    }

    /** {"data": the page'th slice of [size] matches of query["search"], "total": all matches}. */
    private fun page(items: JsonArray, query: Map<String, String>, size: Int): JsonObject {
        val matches = items.map { it.asJsonObject }.filter { matches(it, query["search"]) }
        val page = (query["page"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val data = JsonArray()
        matches.drop(page * size).take(size).forEach { data.add(withImageUrl(it)) }
        return JsonObject().apply {
            add("data", data)
            addProperty("total", matches.size)
        }
    }

    /**
     * "|" ands groups, ",Or." ors the terms of a group; "field:value" is equality of the field as
     * a string, "field__icontains:value" a case-insensitive substring.
     */
    private fun matches(item: JsonObject, search: String?): Boolean =
            search.isNullOrEmpty() || search.split("|").all { group ->
                group.split(",Or.").any { term ->
                    val field = term.substringBefore(":")
                    val value = term.substringAfter(":", "")
                    if (field.endsWith(ICONTAINS)) text(item, field.removeSuffix(ICONTAINS)).contains(value, ignoreCase = true)
                    else text(item, field) == value
                }
            }

    /** The field as a string: 1 is "1", a missing field "". */
    private fun text(item: JsonObject, field: String): String {
        val value = item.get(field)
        return if (value == null || value.isJsonNull) "" else if (value.isJsonPrimitive) value.asString else value.toString()
    }

    /** A product's image path in the data file becomes a URL on this server. */
    private fun withImageUrl(item: JsonObject): JsonObject {
        val image = item.getAsJsonObject("image") ?: return item
        return item.deepCopy().apply { getAsJsonObject("image").addProperty("url", url + image.get("url").asString) }
    }

    /** The public product images: a small square PNG of one colour each. */
    private fun image(ex: HttpExchange, colour: Int) {
        val png = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        png.graphics.apply { color = Color(colour or 0x404040); fillRect(0, 0, 64, 64) }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(png, "png", it) }.toByteArray()
        ex.responseHeaders.set("Content-Type", "image/png")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    private fun reply(ex: HttpExchange, code: Int, body: Any) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        const val PREFIX = "/v1/"
        private const val ICONTAINS = "__icontains"
    }
}
