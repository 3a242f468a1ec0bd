/*
 * The network of the test JVM: https URLs (all that the app's hosts use) of a host that a test
 * served with serve() go to a plain-http local server on this machine; any other host is
 * unreachable, as on a machine without network.
 */
package com.fensanex.hassan.lastzonebd

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap

object Net {
    private val ports = ConcurrentHashMap<String, Int>()
    private var installed = false

    @Synchronized fun install() {
        if (installed) return
        installed = true
        URL.setURLStreamHandlerFactory { p ->
            if (p != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    val port = ports[u.host] ?: throw IOException("no route to ${u.host}")
                    return URL("http", "127.0.0.1", port, u.file).openConnection()
                }
            }
        }
    }

    /** Serves [host] from a local server until [stop]; the handler answers every request. */
    fun serve(host: String, handler: (HttpExchange) -> Unit): HttpServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { x -> x.use(handler) }
        s.start()
        ports[host] = s.address.port
        return s
    }

    fun stop(host: String, s: HttpServer) { ports.remove(host); s.stop(0) }

    fun reply(x: HttpExchange, code: Int, type: String, body: ByteArray) {
        x.responseHeaders.add("Content-Type", type)
        val none = body.isEmpty() || x.requestMethod == "HEAD"
        x.sendResponseHeaders(code, if (none) -1 else body.size.toLong())
        if (!none) x.responseBody.write(body)
    }
}
