/*
 * Embeds a media3 PlayerView in a Flutter platform view and links it to Dart over one method
 * channel and one event channel for each view. Dart commands arrive in onMethodCall and go to the
 * NexoNativePlayer built in init, and each command gets back success, error or notImplemented.
 * Player callbacks go back to Dart as maps tagged by "type" through sendEvent. sendEvent posts
 * each map to the UI thread and skips it while no Dart listener holds the sink. The three subtitle
 * fields record the latest style, and dispose detaches both handlers before releasing the player.
 */
package com.belteto.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class NexoPlayerView(
    private val context: Context,
    messenger: BinaryMessenger,
    viewId: Int
) : PlatformView, MethodChannel.MethodCallHandler {

    private val playerView: PlayerView
    private val methodChannel: MethodChannel
    private val eventChannel: EventChannel
    /**
     * Set only between onListen and onCancel; while it is null, sendEvent skips every event.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Nullable so dispose can drop it. Afterwards every nativePlayer?. call in this class does
     * nothing.
     */
    private var nativePlayer: NexoNativePlayer? = null

    // Current subtitle display preferences (updated via setSubtitleStyle)
    private var currentSubtitleSize: String = "medium"
    private var currentSubtitleColor: String = "white"
    private var currentSubtitleBg: String = "none"

    init {
        // Both channel names include viewId, so each embedded player gets its own channel pair,
        // and Dart must build the same names to reach it.
        methodChannel = MethodChannel(messenger, "com.belteto.app/player_method_$viewId")
        eventChannel = EventChannel(messenger, "com.belteto.app/player_event_$viewId")

        // The layout is looked up by name at runtime
        val layoutId = context.resources.getIdentifier(
            "nexo_player_view",
            "layout",
            context.packageName
        )
        // The layout is inflated with no parent, so its XML layout params are not applied. If the
        // layout's root is not a PlayerView, this cast throws.
        playerView = LayoutInflater.from(context).inflate(layoutId, null) as PlayerView

        // Fill the platform view and keep PlayerView out of focus handling.
        playerView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        playerView.isFocusable = false
        playerView.isFocusableInTouchMode = false

        methodChannel.setMethodCallHandler(this)
        // The stream handler only swaps the sink. Dart listening or cancelling turns event
        // delivery on or off without touching the player.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }
            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })

        // Built after both handlers are registered. The first lambda supplies the view on demand.
        // Each later callback wraps its arguments in a map tagged by "type" and passes it to
        // sendEvent.
        nativePlayer = NexoNativePlayer(
            context,
            { playerView },
            { state ->
                sendEvent(mapOf("type" to "state", "value" to state))
            },
            { pos, dur ->
                val buffered = nativePlayer?.player?.bufferedPosition ?: 0L
                // The buffered position is read from the player when the callback fires. It falls
                // back to 0 once nativePlayer has been cleared.
                sendEvent(
                    mapOf(
                        "type" to "position",
                        "position" to pos,
                        "duration" to dur,
                        "buffered" to buffered
                    )
                )
            },
            { code, key, recoverable ->
                sendEvent(
                    mapOf(
                        "type" to "error",
                        "code" to code,
                        "displayKey" to key,
                        "recoverable" to recoverable
                    )
                )
            },
            { httpStatus, media3Error, redirected, resolvedUrl ->
                sendEvent(
                    mapOf(
                        "type" to "diagnostics",
                        "httpStatus" to httpStatus,
                        "media3Error" to media3Error,
                        "redirected" to redirected,
                        "resolvedUrl" to resolvedUrl
                    )
                )
            },
            { isPlaying ->
                sendEvent(mapOf("type" to "isPlaying", "value" to isPlaying))
            }
        )
        // Setting useController to false hides media3's built-in playback controls.
        playerView.player = nativePlayer?.player
        playerView.useController = false
        // Applies the default "medium" / "white" / "none" style once at creation. setSubtitleStyle
        // applies later changes.
        applySubtitleStyle(currentSubtitleSize, currentSubtitleColor, currentSubtitleBg)
    }

    override fun getView(): View = playerView

    /**
     * Handlers are detached first, so no further call or event can reach a player that is being
     * released. A second call skips release because nativePlayer is already null.
     */
    override fun dispose() {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
        nativePlayer?.release()
        nativePlayer = null
    }

    /**
     * Subtitle styling and font sizing.
     *
     * SubtitleView.setFractionalTextSize(fraction) expects a fraction of the
     * SubtitleView height.
     *
     * We target 5.33 % for "medium" and scale from there.
     */
    private fun applySubtitleStyle(size: String, color: String, bg: String) {
        // Styling is deferred onto the UI thread through post. If the view has no subtitle view by
        // then, the style is skipped without error.
        playerView.post {
            val subView = playerView.subtitleView ?: return@post

            // ── Text colour ────────────────────────────────────────────────
            val baseColor = when (color.lowercase()) {
                "yellow" -> Color.rgb(0xFF, 0xEE, 0x58)
                "cyan"   -> Color.rgb(0x00, 0xE5, 0xFF)
                else     -> Color.WHITE
            }

            // ── Background ────────────────────────────────────────────────
            val bgColor = when (bg.lowercase()) {
                "solid"       -> Color.BLACK
                "translucent" -> Color.argb(0xA0, 0, 0, 0)
                else          -> Color.TRANSPARENT   // "none" → no bg, drop shadow only
            }

            // ── Edge type: drop shadow when no background, none when background present
            val hasBg = bg.lowercase() != "none" && bg.isNotEmpty()
            // When there is no background, a black drop shadow keeps the text readable. A solid or
            // translucent box needs no edge.
            val edgeType = if (hasBg) CaptionStyleCompat.EDGE_TYPE_NONE
                           else        CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW

            // Arguments in order: text colour, background colour, window colour, edge type, edge
            // colour, typeface.
            subView.setStyle(
                CaptionStyleCompat(
                    baseColor,
                    bgColor,
                    Color.TRANSPARENT,       // windowColor
                    edgeType,
                    Color.BLACK,             // edgeColor
                    Typeface.DEFAULT_BOLD
                )
            )

            // ── Font size ─────────────────────────────────────────────────
            // Base: 5.33 % of the subtitle-view height
            val baseFraction = 0.0533f
            // Matching is case-insensitive, so "Large" works too. Worked examples: small 0.0533 ×
            // 0.75 ≈ 0.040, large ≈ 0.067, xlarge ≈ 0.080. Any unrecognised size keeps 0.0533.
            val scale = when (size.lowercase()) {
                "small"       -> 0.75f
                "large"       -> 1.25f
                "xlarge",
                "extra_large",
                "extralarge"  -> 1.5f
                else          -> 1.0f     // "medium"
            }
            // Clamp between 3 % and 10 %
            val finalFraction = (baseFraction * scale).coerceIn(0.03f, 0.10f)

            // Passing true measures the fraction against the full view height and ignores padding.
            subView.setFractionalTextSize(finalFraction, true)
            // Bottom padding: 8 % of the view height
            subView.setBottomPaddingFraction(0.08f)
            // Styles and font sizes embedded in the subtitle track are ignored, so the style
            // chosen here always wins.
            subView.setApplyEmbeddedStyles(false)
            subView.setApplyEmbeddedFontSizes(false)
        }
    }

    /**
     * Every branch answers result exactly once. Unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "play" -> {
                // With a url, that url is passed to play. Without one, play() is called with no
                // arguments.
                val url = call.argument<String>("url")
                if (url != null) {
                    nativePlayer?.play(url)
                } else {
                    nativePlayer?.play()
                }
                result.success(null)
            }
            "disableSubtitles" -> {
                nativePlayer?.disableSubtitles()
                result.success(null)
            }
            "setSubtitleStyle" -> {
                // A missing argument falls back to its default, not to the previously stored
                // value. The values are stored before they are applied.
                val size  = call.argument<String>("size") ?: "medium"
                val color = call.argument<String>("color") ?: "white"
                val bg    = call.argument<String>("bg") ?: "none"
                currentSubtitleSize  = size
                currentSubtitleColor = color
                currentSubtitleBg    = bg
                applySubtitleStyle(size, color, bg)
                result.success(null)
            }
            "pause" -> {
                nativePlayer?.pause()
                result.success(null)
            }
            "stop" -> {
                nativePlayer?.stop()
                result.success(null)
            }
            "release" -> {
                // Tears down this view's channels and player. The reply is still sent on the
                // Result object already held.
                dispose()
                result.success(null)
            }
            "seek" -> {
                // Read as Number and then converted, because the codec can deliver an Int or a
                // Long depending on the value's size. For example, 5000 arrives as an Int.
                val position = call.argument<Number>("position")?.toLong()
                if (position != null) {
                    nativePlayer?.seek(position)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "Position is required", null)
                }
            }
            "selectAudioTrack" -> {
                // Both indices are required. If either is missing, the call returns an error and
                // no track is changed.
                val groupIndex = call.argument<Number>("groupIndex")?.toInt()
                val trackIndex = call.argument<Number>("trackIndex")?.toInt()
                if (groupIndex != null && trackIndex != null) {
                    nativePlayer?.selectAudioTrack(groupIndex, trackIndex)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "groupIndex and trackIndex are required", null)
                }
            }
            "selectSubtitle" -> {
                val groupIndex = call.argument<Number>("groupIndex")?.toInt()
                val trackIndex = call.argument<Number>("trackIndex")?.toInt()
                if (groupIndex != null && trackIndex != null) {
                    nativePlayer?.selectSubtitleTrack(groupIndex, trackIndex)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "groupIndex and trackIndex are required", null)
                }
            }
            "getAudioTracks" -> {
                // Returns an empty list once the player is released, so Dart never receives null.
                val tracks = nativePlayer?.getAudioTracks() ?: emptyList()
                result.success(tracks)
            }
            "getSubtitles" -> {
                val tracks = nativePlayer?.getSubtitleTracks() ?: emptyList()
                result.success(tracks)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * EventSink must be called on the main thread, so every event is posted there. The sink is
     * read when the post runs, so an event queued just before onCancel is skipped.
     */
    private fun sendEvent(event: Map<String, Any?>) {
        playerView.post {
            eventSink?.success(event)
        }
    }
}
