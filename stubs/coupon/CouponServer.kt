// Stand-in for the game's coupon server: on localhost at the port of the system property
// "coupon.port" (default 8190), POST /coupon with account, sub and code registers the code for
// that account; it records and prints each registration and refuses a repeat of account and code.
package coupon

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

object CouponServer {
    val registrations = mutableListOf<Map<String, String>>()

    fun start(port: Int = Integer.getInteger("coupon.port", 8190)): HttpServer =
        HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/coupon") { exchange ->
                val form = exchange.requestBody.readBytes().decodeToString().split('&')
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val fresh = synchronized(registrations) {
                    registrations.none { it["account"] == form["account"] && it["code"] == form["code"] } &&
                        registrations.add(form)
                }
                val answer = if (fresh) "success" else "already registered"
                println("coupon server: $form -> $answer")
                val body = answer.toByteArray()
                exchange.sendResponseHeaders(if (fresh) 200 else 409, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
    }
}
