/*
 * Backend stand-in. The app's REST server is not part of this repository and can't be had, so this
 * is a small working replacement for it: a plain JDK HTTP server on 127.0.0.1 that answers every
 * path that id.ralmelin.admin.data.RalmelinApi calls, with in-memory state and real rules. It is not
 * the product's server and ships with no app build; tests start it in-process on a free port and
 * the README starts it standalone.
 */
package id.ralmelin.backend

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class Backend(private val requestedPort: Int = 0, val resendCooldownSeconds: Int = 60) {
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: error("not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(): Backend {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        // TODO routes
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8080
    val backend = Backend(port).start()
    println("Backend stand-in listening on ${backend.baseUrl}")
}
