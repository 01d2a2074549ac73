/*
 * Stand-in for the Flutter embedding's activity and view (io.flutter.embedding.android). The
 * activity starts its engine, lets the app configure it and shows a FlutterView, which hosts the
 * platform views the Dart screen shows. Nothing is rendered.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

class FlutterView(context: Context) : FrameLayout(context)

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set
    lateinit var flutterView: FlutterView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterView = FlutterView(this)
        flutterEngine = FlutterEngine()
        flutterEngine.platformViewsController.attach(flutterView)
        configureFlutterEngine(flutterEngine)
        setContentView(flutterView)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
