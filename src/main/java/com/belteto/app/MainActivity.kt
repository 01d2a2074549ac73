package com.belteto.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    // The Flutter screen embeds the native player under this view type.
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "nexo_player_view",
            NexoPlayerViewFactory(flutterEngine.dartExecutor.binaryMessenger)
        )
    }
}
