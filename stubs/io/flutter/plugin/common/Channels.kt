/*
 * Stand-in for the Flutter embedding's platform channels (io.flutter.plugin.common), which no
 * registry here serves. Written from this project's calls: messages pass between the platform side
 * and the engine's Dart side as objects, with no message encoding.
 */
package io.flutter.plugin.common

interface BinaryMessenger {
    fun interface BinaryReply {
        fun reply(reply: Any?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: BinaryReply)
    }

    // Sends a message from the platform side to the Dart side of the channel.
    fun send(channel: String, message: Any?)

    // A null handler unregisters the channel, after which its messages get no reply.
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
}

class StandardMessageCodec {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    // Arguments are a map from the Dart side; a missing key or other arguments give null.
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    // What the Dart side receives for a call: a success value, an error, or not-implemented.
    data class Reply(
        val result: Any? = null,
        val errorCode: String? = null,
        val errorMessage: String? = null,
        val notImplemented: Boolean = false
    )

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                it.onMethodCall(message as MethodCall, object : Result {
                    override fun success(result: Any?) = reply.reply(Reply(result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(Reply(errorCode = errorCode, errorMessage = errorMessage))
                    override fun notImplemented() = reply.reply(Reply(notImplemented = true))
                })
            }
        })
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    // The Dart side listens and cancels with the method calls "listen" and "cancel".
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = message as MethodCall
                if (call.method == "listen") {
                    it.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) = messenger.send(name, event)
                    })
                } else {
                    it.onCancel(call.arguments)
                }
                reply.reply(null)
            }
        })
    }
}
