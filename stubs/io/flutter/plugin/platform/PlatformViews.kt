/*
 * Stand-in for the Flutter embedding's platform views (io.flutter.plugin.platform), which no
 * registry here serves: factories registered by view type, and the controller that creates a view
 * when the Dart screen shows one.
 */
package io.flutter.plugin.platform

import android.view.View
import android.content.Context
import io.flutter.embedding.android.FlutterView
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    internal val factories = HashMap<String, PlatformViewFactory>()

    // Returns false when the view type already has a factory, which is then kept.
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null
}

class PlatformViewsController {
    val registry = PlatformViewRegistry()
    private var flutterView: FlutterView? = null

    fun attach(flutterView: FlutterView) {
        this.flutterView = flutterView
    }

    // As when the Dart screen shows a platform view: the factory creates it with the activity as
    // context, and its view is added to the FlutterView.
    fun createView(viewType: String, viewId: Int, args: Any? = null): PlatformView {
        val host = checkNotNull(flutterView) { "No FlutterView attached" }
        val factory = checkNotNull(registry.factories[viewType]) { "No factory for $viewType" }
        return factory.create(host.context, viewId, args).also { host.addView(it.getView()) }
    }
}
