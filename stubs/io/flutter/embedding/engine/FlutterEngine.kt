/*
 * Stand-in for the Flutter engine (io.flutter.embedding.engine), the host of this code, which is
 * not rebuilt. DartExecutor plays the Dart side: it delivers method calls to a channel's handler
 * by name and hands events from a channel's sink to whoever listens on it.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
}

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val listeners = HashMap<String, (Any?) -> Unit>()

    val binaryMessenger: BinaryMessenger get() = this

    override fun send(channel: String, message: Any?) {
        listeners[channel]?.invoke(message)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    // The reply of the channel's handler, or null when no handler is set or none answers.
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): MethodChannel.Reply? {
        var answer: Any? = null
        handlers[channel]?.onMessage(MethodCall(method, arguments)) { answer = it }
        return answer as MethodChannel.Reply?
    }

    fun listen(channel: String, onEvent: (Any?) -> Unit) {
        listeners[channel] = onEvent
        handlers[channel]?.onMessage(MethodCall("listen", null)) {}
    }

    fun cancel(channel: String) {
        listeners.remove(channel)
        handlers[channel]?.onMessage(MethodCall("cancel", null)) {}
    }
}
