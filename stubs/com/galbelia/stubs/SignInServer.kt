/*
 * Stand-in for the sign-in servers the app talks to, which can't be had here: ApiClient's (today
 * https://api.example: GET /api/auth/me, POST /api/auth/login, POST /api/auth/signup) and the auth
 * dialog's (today https://service.example: POST /api/auth/login, POST /api/auth/register).
 * ServiceHosts.signInServerUrl (system property galbelia.signInServerUrl) points both here. A plain
 * HTTP server on 127.0.0.1, not a rebuilt service: the accounts registered in it are kept in memory;
 * a sign-up or log-in answers with the user and a new token in the fields both callers read; a wrong
 * password, a taken email or an unknown token is refused with its "error" text. Start it by hand as
 * the README ("Stand-ins (stubs/)") says, or from a test with SignInServer().
 */
package com.galbelia.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SignInServer(port: Int = 0) : AutoCloseable {
    private class Account(val id: String, val name: String, val email: String, val password: String)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, Account>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    /** The address for ServiceHosts.signInServerUrl. */
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/api/auth/") { exchange ->
            exchange.use {
                val text = it.requestBody.readBytes().decodeToString()
                val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
                fun field(name: String) = body[name]?.jsonPrimitive?.contentOrNull.orEmpty()
                val (code, answer) = when ("${it.requestMethod} ${it.requestURI.path}") {
                    // The dialog's register sends "name", ApiClient's signup "firstName" and "lastName".
                    "POST /api/auth/register", "POST /api/auth/signup" ->
                        signUp(field("name").ifEmpty { "${field("firstName")} ${field("lastName")}".trim() }, field("email"), field("password"))
                    "POST /api/auth/login" -> accounts[field("email")]?.takeIf { a -> a.password == field("password") }
                        ?.let { a -> session(a, "Login successful") } ?: refuse(401, "Invalid email or password")
                    "GET /api/auth/me" -> tokens[it.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
                        ?.let { a -> 200 to buildJsonObject { put("user", user(a)) } } ?: refuse(401, "Invalid token")
                    else -> refuse(404, "Not found")
                }
                val bytes = answer.toString().toByteArray()
                it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                it.sendResponseHeaders(code, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        server.start()
    }

    private fun signUp(name: String, email: String, password: String): Pair<Int, JsonObject> {
        val account = Account(UUID.randomUUID().toString(), name, email, password)
        if (accounts.putIfAbsent(email, account) != null) return refuse(409, "Email already registered")
        return session(account, "Registration successful")
    }

    // Both hosts' answer in one: ApiClient reads token, message and user{id, firstName, lastName,
    // email}; the dialog reads success, token and user{uid, email, displayName}.
    private fun session(account: Account, message: String): Pair<Int, JsonObject> {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return 200 to buildJsonObject {
            put("success", true)
            put("token", token)
            put("message", message)
            put("user", user(account))
        }
    }

    private fun user(account: Account) = buildJsonObject {
        put("id", account.id)
        put("uid", account.id)
        put("email", account.email)
        put("firstName", account.name.substringBefore(' '))
        put("lastName", account.name.substringAfter(' ', ""))
        put("displayName", account.name)
    }

    private fun refuse(code: Int, error: String): Pair<Int, JsonObject> = code to buildJsonObject {
        put("success", false)
        put("error", error)
    }

    override fun close() = server.stop(0)
}

/** Argument: the port (default 8090). */
fun main(args: Array<String>) {
    val server = SignInServer(args.getOrNull(0)?.toInt() ?: 8090)
    println("Sign-in stand-in at ${server.url} (galbelia.signInServerUrl)")
}
