/*
 * Builds one NexoPlayerView for each Flutter platform-view request. It passes along the shared
 * messenger and the view id, and ignores the creation arguments.
 */
package com.belteto.app

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NexoPlayerViewFactory(
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return NexoPlayerView(context, messenger, viewId)
    }
}
