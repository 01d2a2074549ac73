package com.belteto.app

import android.os.Looper
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.MethodChannel
import java.io.Closeable
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Plays the Dart side: starts MainActivity, has its engine create a "nexo_player_view" view, and
// talks to that view over its two channels, handing each event also to onEvent.
class Harness(viewId: Int = 1, onEvent: (Map<*, *>) -> Unit = {}) {
    val activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = activityController.get()
    private val dart = activity.flutterEngine.dartExecutor
    private val methodChannel = "com.belteto.app/player_method_$viewId"
    val view = activity.flutterEngine.platformViewsController.createView("nexo_player_view", viewId)
    val playerView get() = view.getView() as PlayerView
    val events = mutableListOf<Map<*, *>>()

    init {
        dart.listen("com.belteto.app/player_event_$viewId") {
            events += it as Map<*, *>
            onEvent(it)
        }
    }

    fun call(method: String, arguments: Map<String, Any?>? = null) =
        dart.invokeMethod(methodChannel, method, arguments)

    fun eventsOf(type: String) = events.filter { it["type"] == type }

    fun states() = eventsOf("state").map { it["value"] }

    fun isPlaying() = eventsOf("isPlaying").lastOrNull()?.get("value")

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Moves the main looper's clock, which the player's position runs on.
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // Plays url and runs the main looper until the load, made on a worker thread, has ended.
    fun play(url: String): MethodChannel.Reply? {
        val before = events.size
        val reply = call("play", mapOf("url" to url))
        val deadline = System.currentTimeMillis() + 10_000
        while (events.drop(before).none { it["type"] == "error" || it["value"] == "READY" }) {
            check(System.currentTimeMillis() < deadline) { "No load ended: $events" }
            Thread.sleep(5)
            idle()
        }
        return reply
    }
}

// A server on 127.0.0.1 that answers each path with a fixed status, body and Location.
class TestServer : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    val base = "http://127.0.0.1:${server.address.port}"
    var lastUserAgent: String? = null

    fun route(path: String, status: Int, body: String = "", location: String? = null) = apply {
        server.createContext(path) { exchange ->
            lastUserAgent = exchange.requestHeaders.getFirst("User-Agent")
            location?.let { exchange.responseHeaders.add("Location", it) }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    override fun close() = server.stop(0)
}
