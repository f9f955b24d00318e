/*
 * 替身：rider.example 的服务端（本项目拿不到真服务时用）。
 * 127.0.0.1:443 上的 HTTPS，只答 App 与页面调的两个接口，数据每次请求都从数据文件重读：
 *   horseman/app_version/version       → data = 文件里的 "app_version" 对象
 *   horseman/order/grab_list&uid=<uid> → data = 文件里 "orders" 下该 uid 的订单数组（没有则空）
 * 证书与信任库同为 JVM 参数 javax.net.ssl.trustStore 指的 PKCS12（build/resources.sh 生成）。
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class RiderServer(private val data: File) {

    fun start(): HttpsServer {
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/index.php") { ex ->
            val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val body = answer(q["s"], q["uid"]).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.responseHeaders.add("Access-Control-Allow-Origin", "*")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }

    private fun answer(api: String?, uid: String?): String {
        val root = JSONObject(data.readText())
        val payload: Any? = when (api) {
            "horseman/app_version/version" -> root.optJSONObject("app_version")
            "horseman/order/grab_list" -> root.optJSONObject("orders")?.optJSONArray(uid ?: "") ?: JSONArray()
            else -> null
        }
        return JSONObject().put("code", if (payload == null) 0 else 1).put("data", payload).toString()
    }
}

/** 单独起服务：`java ... stubs.RiderServerKt [数据文件]`（默认 stubs/data.json）。 */
fun main(args: Array<String>) {
    RiderServer(File(args.getOrElse(0) { "stubs/data.json" })).start()
    println("rider.example 替身服务已在 127.0.0.1:443 启动")
}
