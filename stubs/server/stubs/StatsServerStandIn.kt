// Stand-in for the stats server (stats and config), which can't be had here; for the tests and the
// example only, never in the SDK's jar. It listens on 127.0.0.1, reads each body with the SDK's own
// wire functions, keeps what it received and answers as the server would. The SDK's fixed https
// hosts reach it through a URLStreamHandlerFactory installed once per JVM; other URLs are left alone.
package stubs

import android.util.Base64
import com.pelririx.android.stats.StatsUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList

class StatsServerStandIn : AutoCloseable {
    /** The "stats" sections of the payloads received, in order. */
    val statsPayloads = CopyOnWriteArrayList<JSONObject>()

    /** The "config" sections of the config commands received, in order. */
    val configCommands = CopyOnWriteArrayList<JSONObject>()

    /** The config params that config answers carry. */
    @Volatile var configParams = JSONObject()

    @Volatile var status = 200
    @Volatile var ret = 0

    /** When set, config commands get this body as it is instead of an encrypted answer. */
    @Volatile var rawConfigAnswer: String? = null

    /** When set, stats payloads get this body as it is instead of a JSON answer. */
    @Volatile var rawStatsAnswer: String? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        // A system property, so that the handler installed by any class loader finds this port.
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
        installRedirect()
    }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val payload = try {
            StatsUtils.decryptAES(Base64.decode(body, Base64.DEFAULT))
                ?.let { StatsUtils.decompressWithGZip(it) }
                ?.let { JSONObject(it.toString(Charsets.UTF_8)) }
        } catch (e: Exception) {
            null
        }
        val reply = when {
            payload?.has("stats") == true -> {
                statsPayloads.add(payload.getJSONObject("stats"))
                rawStatsAnswer ?: JSONObject().put("ret", ret).toString()
            }
            payload?.optJSONObject("command")?.has("config") == true -> {
                configCommands.add(payload.getJSONObject("command").getJSONObject("config"))
                val config = JSONObject().put("ret", ret).put("config-params", configParams)
                rawConfigAnswer ?: StatsUtils.encryptAndCompress(JSONObject().put("command", JSONObject().put("config", config)).toString())
            }
            else -> null
        }
        val bytes = (reply ?: "unreadable request").toByteArray()
        exchange.sendResponseHeaders(if (reply == null) 400 else status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() {
        server.stop(0)
    }

    companion object {
        private const val PORT_PROPERTY = "pelririx.standin.port"
        private val SDK_HOSTS = setOf("stats.example", "staging-traffic.example", "stats.analytics.example", "staging-traffic.analytics.example")

        private fun installRedirect() {
            if (System.getProperty("pelririx.standin.installed") != null) return
            System.setProperty("pelririx.standin.installed", "true")
            // The JDK's own https handler serves every host but the SDK's.
            val defaultHttps = Class.forName("sun.net.www.protocol.https.Handler").getDeclaredConstructor().newInstance() as URLStreamHandler
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection =
                        if (url.host in SDK_HOSTS) {
                            URL("http", "127.0.0.1", System.getProperty(PORT_PROPERTY).toInt(), url.file).openConnection()
                        } else {
                            URL(null, url.toExternalForm(), defaultHttps).openConnection()
                        }
                }
            }
        }
    }
}
