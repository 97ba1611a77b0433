// Stand-in for the firmware and app-update server: plain HTTP on 127.0.0.1 serving the files under stubs/updates,
// with fw/manifest.json and app/version.json computed (size, SHA-256) from the last firmware image and APK there.
package com.dalmelin.yolo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object UpdateServer {
    /** Firmware images are fw/<version>_<date>.bin, APKs app/<versionCode>_<versionName>.apk; a .txt beside holds the changelog. */
    val root = File("stubs/updates")

    /** Flips the last byte of each firmware image sent, as a broken transfer would. */
    @Volatile var corrupt = false

    /** The paths answered since the last [start]. */
    val answered: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private var server: HttpServer? = null

    /** Starts the server once and returns its base URL. */
    @Synchronized fun start(): String {
        answered.clear()
        val s = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { ex -> ex.use { serve(ex) } }
            it.start()
            server = it
        }
        return "http://127.0.0.1:${s.address.port}"
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val body: ByteArray? = when (path) {
            "fw/manifest.json" -> last("fw", "bin")?.let { f ->
                val (ver, date) = f.nameWithoutExtension.split('_', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                describe(f).put("fw_version", ver).put("date", date).put("image", f.name)
            }?.toString()?.toByteArray()
            "app/version.json" -> last("app", "apk")?.let { f ->
                val (code, name) = f.nameWithoutExtension.split('_', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                describe(f).put("version_code", code.toLong()).put("version_name", name).put("apk", f.name)
            }?.toString()?.toByteArray()
            else -> File(root, path).takeIf { it.isFile && it.canonicalPath.startsWith(root.canonicalPath) }?.readBytes()
                ?.also { if (corrupt && path.endsWith(".bin")) it[it.size - 1] = (it.last().toInt() xor 0xFF).toByte() }
        }
        if (body == null) { ex.sendResponseHeaders(404, -1); return }
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body)
        answered += path
    }

    private fun last(dir: String, ext: String): File? =
        File(root, dir).listFiles { f -> f.extension == ext }?.maxByOrNull { it.name }

    private fun describe(f: File): JSONObject {
        val bytes = f.readBytes()
        return JSONObject()
            .put("size_bytes", bytes.size)
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
            .put("changelog", File(f.parentFile, f.nameWithoutExtension + ".txt").takeIf { it.isFile }?.readText()?.trim() ?: "")
    }
}
