/*
 * Stand-in for the web host the speech model is downloaded from (CaptionEngine.downloadBaseModel,
 * today https://huggingface.co/...; the setting ServiceHosts.speechModelUrl points it here). A small
 * HTTP file server on 127.0.0.1: GET /<name>
 * answers with the file of that name from one folder, its length announced so the download can
 * report progress; anything else is 404. Start it by hand as the README ("Stand-ins (stubs/)") says,
 * or from a test with ModelFileServer(folder).
 */
package com.galbelia.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class ModelFileServer(private val folder: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val file = File(folder, it.requestURI.path.substringAfterLast('/'))
                if (it.requestMethod != "GET" || !file.isFile) {
                    it.sendResponseHeaders(404, -1)
                } else {
                    it.sendResponseHeaders(200, file.length())
                    file.inputStream().use { input -> input.copyTo(it.responseBody) }
                }
            }
        }
        server.start()
    }

    /** The address of [name] in the folder, for ServiceHosts.speechModelUrl. */
    fun url(name: String): String = "http://127.0.0.1:$port/$name"

    override fun close() = server.stop(0)
}

/** Arguments: the folder to serve and the port (default 8089). */
fun main(args: Array<String>) {
    val server = ModelFileServer(File(args.getOrElse(0) { "." }), args.getOrNull(1)?.toInt() ?: 8089)
    println("Serving ${File(args.getOrElse(0) { "." }).absolutePath} at http://127.0.0.1:${server.port}/")
}
