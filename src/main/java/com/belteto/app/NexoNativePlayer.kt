/*
 * Wraps one ExoPlayer instance that plays one URL or bundled asset at a time, and reports state,
 * position, errors and load diagnostics through the constructor callbacks as plain strings and
 * numbers. The player is built in the constructor, and play(url) builds it again after release();
 * every other method does nothing while it is null. play, pause, stop and the player listeners
 * switch three things together: audio focus, the host view's keep-screen-on flag and a 500 ms
 * position poll posted on that view. Lifecycle callbacks pause playback when the owning activity
 * pauses and release everything when it stops, after which only play(url) brings the player back.
 */
package com.belteto.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * onStateChanged receives one of "IDLE", "BUFFERING", "READY", "ENDED" or "UNKNOWN";
 * onPositionChanged receives position and duration in milliseconds; onError receives a code, a
 * message key and whether a retry makes sense; onDiagnostics receives an HTTP status text, an
 * error code text, a redirect flag and a redacted URL.
 */
class NexoNativePlayer(
    private val context: Context,
    private val viewProvider: () -> View?,
    private val onStateChanged: (String) -> Unit,
    private val onPositionChanged: (Long, Long) -> Unit,
    private val onError: (code: String, message: String, retryable: Boolean) -> Unit,
    private val onDiagnostics: (lastHttpStatus: String, exoErrorCode: String, isRedirect: Boolean, redactedUrl: String) -> Unit = { _, _, _, _ -> },
    private val onIsPlayingChangedCallback: (Boolean) -> Unit = {}
) : Player.Listener, AudioManager.OnAudioFocusChangeListener, android.app.Application.ActivityLifecycleCallbacks {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Kept so that abandonAudioFocus on API 26+ hands the system the same request object that was
    // granted.
    private var audioFocusRequest: AudioFocusRequest? = null
    // Null before initializePlayer succeeds and after release(); every public method checks for
    // null before using it.
    private var exoPlayer: ExoPlayer? = null
    // Guards against posting progressRunner twice, which would produce two interleaved 500 ms poll
    // chains.
    private var isPolling = false
    // Set only on a transient focus loss, so a later AUDIOFOCUS_GAIN resumes playback only if it
    // was actually playing at that moment; that resume clears it again.
    private var wasPlayingBeforeFocusLoss = false
    // A single Runnable instance is required because View.removeCallbacks matches by identity; a
    // fresh lambda in stopPolling would remove nothing.
    private val progressRunner = Runnable { pollProgress() }

    // Builds the player immediately and listens to every activity in the process; onActivityPaused
    // and onActivityStopped then filter for the activity this player belongs to.
    init {
        initializePlayer()
        val appContext = context.applicationContext
        if (appContext is android.app.Application) {
            appContext.registerActivityLifecycleCallbacks(this)
        }
    }

    private fun logDebug(msg: String) {}

    private fun redactUrl(url: String): String {
        return try {
            val uri = Uri.parse(url)
            val segments = uri.pathSegments
            if (segments.size >= 4) {
                val firstSegment = segments[0]
                val lastSegment = segments[segments.size - 1]
                val redactedPath = "/$firstSegment/***/***/$lastSegment"
                uri.buildUpon().path(redactedPath).build().toString()
            } else {
                "URL [REDACTED]"
            }
        } catch (e: Exception) {
            "URL [REDACTED]"
        }
    }

    // Does nothing if a player already exists, so play(url) can call it every time.
    private fun initializePlayer() {
        if (exoPlayer == null) {
            val looper = try {
                Looper.getMainLooper()
            } catch (e: Throwable) {
                null
            }
            // Without a main looper no player is created and exoPlayer stays null, which turns the
            // rest of the class into no-ops.
            if (looper == null) {
                return
            }
            // Native ExoPlayer buffering strategy (DefaultLoadControl)
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    25000, // minBufferMs
                    50000, // maxBufferMs
                    2000,  // bufferForPlaybackMs
                    3000   // bufferForPlaybackAfterRebufferMs
                )
                .build()

            // Every HTTP request carries this fixed User-Agent header, and redirects may switch
            // between http and https, which the default factory refuses.
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.0.0 Safari/537.36")
                .setAllowCrossProtocolRedirects(true)

            // DefaultDataSource sends http(s) URIs to the HTTP factory above and handles asset:,
            // file: and content: URIs itself, which the asset mapping in play(url) relies on.
            val dataSourceFactory = DefaultDataSource.Factory(
                context,
                httpDataSourceFactory
            )

            exoPlayer = ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
                .build().apply {
                    // Registers this class for state, playing, error and track events; release()
                    // removes it before releasing the player.
                    addListener(this@NexoNativePlayer)
                    addAnalyticsListener(object : AnalyticsListener {
                        override fun onLoadCompleted(
                            eventTime: AnalyticsListener.EventTime,
                            loadEventInfo: androidx.media3.exoplayer.source.LoadEventInfo,
                            mediaLoadData: androidx.media3.exoplayer.source.MediaLoadData
                        ) {
                            // A redirect is detected by comparing the URI that was finally loaded
                            // with the URI originally requested in the DataSpec.
                            val finalUri = loadEventInfo.uri.toString()
                            val originalUri = loadEventInfo.dataSpec.uri.toString()
                            val isRedirect = finalUri != originalUri
                            val redactedUrl = redactUrl(originalUri)
                            // The status text is the fixed "200 OK" for every completed load; the
                            // actual response code is not read here.
                            onDiagnostics("200 OK", "None", isRedirect, redactedUrl)
                        }

                        override fun onLoadError(
                            eventTime: AnalyticsListener.EventTime,
                            loadEventInfo: androidx.media3.exoplayer.source.LoadEventInfo,
                            mediaLoadData: androidx.media3.exoplayer.source.MediaLoadData,
                            error: java.io.IOException,
                            wasCanceled: Boolean
                        ) {
                            var exoCode = error.message ?: "IOError"
                            var status = "Failed"

                            // Walks the whole cause chain rather than stopping at the first match,
                            // so the deepest InvalidResponseCodeException decides the reported
                            // status. Without one, status stays "Failed" and the code is the
                            // exception message.
                            var cause: Throwable? = error
                            while (cause != null) {
                                if (cause is HttpDataSource.InvalidResponseCodeException) {
                                    status = cause.responseCode.toString()
                                    exoCode = "ERROR_CODE_IO_BAD_HTTP_STATUS"
                                }
                                cause = cause.cause
                            }

                            val finalUri = loadEventInfo.uri.toString()
                            val originalUri = loadEventInfo.dataSpec.uri.toString()
                            val isRedirect = finalUri != originalUri
                            // The redacted URL here is built from the final, post-redirect URI,
                            // while onLoadCompleted redacts the original request URI.
                            val redactedUrl = redactUrl(loadEventInfo.uri.toString())
                            onDiagnostics(status, exoCode, isRedirect, redactedUrl)
                        }

                        @Deprecated("Deprecated in AnalyticsListener")
                        override fun onVideoDecoderInitialized(
                            eventTime: AnalyticsListener.EventTime,
                            decoderName: String,
                            initializationDurationMs: Long
                        ) {
                            logDebug("videoDecoderInitialized: decoderName=$decoderName, durationMs=$initializationDurationMs")
                        }

                        override fun onVideoDecoderReleased(
                            eventTime: AnalyticsListener.EventTime,
                            decoderName: String
                        ) {
                            logDebug("videoDecoderReleased: decoderName=$decoderName")
                        }
                    })
                    // The player stays paused after building; playback starts only when play() or
                    // play(url) sets it.
                    playWhenReady = false
                }
        }
    }

    val player: Player? get() = exoPlayer

    fun play(url: String) {
        // release() also unregisters the lifecycle callbacks, so a rebuilt player registers them
        // again.
        val appContext = context.applicationContext
        if (exoPlayer == null && appContext is android.app.Application) {
            appContext.registerActivityLifecycleCallbacks(this)
        }
        initializePlayer()
        requestAudioFocus()

        val mappedUrl = when {
            url.startsWith("assets/") -> "asset:///flutter_assets/$url"
            url.startsWith("asset:///") && !url.startsWith("asset:///flutter_assets/") -> {
                "asset:///flutter_assets/" + url.substring("asset:///".length)
            }
            else -> url
        }

        exoPlayer?.apply {
            // stop and clearMediaItems come before the new item so that no buffered media or
            // pending state from the previous source carries over.
            stop()
            clearMediaItems()
            // Disable subtitles on reset
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .clearOverrides()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
            setMediaItem(MediaItem.fromUri(mappedUrl))
            prepare()
            play()
        }
        updateWakeLock(true)
        startPolling()
    }

    // Resumes the current item without rebuilding the player, so after release() this starts
    // nothing.
    fun play() {
        requestAudioFocus()
        exoPlayer?.play()
        updateWakeLock(true)
        startPolling()
    }

    fun pause() {
        exoPlayer?.pause()
        updateWakeLock(false)
        stopPolling()
    }

    // Unlike pause(), this also gives up audio focus and reports "IDLE" directly instead of
    // waiting for the listener.
    fun stop() {
        exoPlayer?.stop()
        abandonAudioFocus()
        updateWakeLock(false)
        stopPolling()
        onStateChanged("IDLE")
    }

    fun seek(positionMs: Long) {
        exoPlayer?.seekTo(positionMs)
    }

    // The listener is removed before release so that no state or error callbacks arrive while the
    // player is being torn down. The field is then nulled so that the next play(url) builds a
    // fresh player.
    fun release() {
        stopPolling()
        exoPlayer?.removeListener(this)
        exoPlayer?.release()
        exoPlayer = null
        abandonAudioFocus()
        updateWakeLock(false)
        
        val appContext = context.applicationContext
        if (appContext is android.app.Application) {
            appContext.unregisterActivityLifecycleCallbacks(this)
        }
    }

    // Implemented with View.keepScreenOn rather than a system wake lock; if the provider returns
    // no view, the call has no effect.
    private fun updateWakeLock(keepAwake: Boolean) {
        viewProvider()?.keepScreenOn = keepAwake
    }

    // Builds a new focus request on each call and stores it for abandonAudioFocus. Because delayed
    // gain is accepted, the system may answer AUDIOFOCUS_REQUEST_DELAYED; this returns false in
    // that case, and focus then arrives later as AUDIOFOCUS_GAIN in onAudioFocusChange.
    private fun requestAudioFocus(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()

            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this)
                .build()

            val res = audioFocusRequest?.let { audioManager.requestAudioFocus(it) }
            return res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }

        // Before API 26 the listener object itself is the focus handle, which is why
        // abandonAudioFocus passes this.
        @Suppress("DEPRECATION")
        val res = audioManager.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        return res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(this)
        }
    }

    // The volume to restore on AUDIOFOCUS_GAIN after ducking.
    private var previousVolume = 1.0f

    // Ducking lowers the volume to a fifth of its current value, for example 1.0 to 0.2, and GAIN
    // restores it. A transient loss pauses and remembers whether playback was running. A permanent
    // loss pauses without resuming and gives focus back. pause() here also clears keep-screen-on
    // and stops polling.
    override fun onAudioFocusChange(focusChange: Int) {
        val player = exoPlayer ?: return
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                previousVolume = player.volume
                player.volume = previousVolume * 0.2f
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                wasPlayingBeforeFocusLoss = player.isPlaying
                pause()
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                wasPlayingBeforeFocusLoss = false
                pause()
                abandonAudioFocus()
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                player.volume = previousVolume
                if (wasPlayingBeforeFocusLoss) {
                    wasPlayingBeforeFocusLoss = false
                    play()
                }
            }
        }
    }

    // Player.Listener implementations
    override fun onPlaybackStateChanged(playbackState: Int) {
        val stateStr = when (playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "UNKNOWN"
        }
        onStateChanged(stateStr)
        
        // Buffering leaves keep-screen-on and polling as they are, so a mid-playback stall keeps
        // the screen awake. Only READY while playWhenReady is set turns them on, and only ENDED or
        // IDLE turns them off.
        if (playbackState == Player.STATE_READY && exoPlayer?.playWhenReady == true) {
            updateWakeLock(true)
            startPolling()
        } else if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
            updateWakeLock(false)
            stopPolling()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        onIsPlayingChangedCallback(isPlaying)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        logDebug("onVideoSizeChanged: width=${videoSize.width}, height=${videoSize.height}")
    }

    override fun onRenderedFirstFrame() {
        logDebug("onRenderedFirstFrame")
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {
        logDebug("onSurfaceSizeChanged: width=$width, height=$height")
    }

    override fun onTracksChanged(tracks: Tracks) {
        logDebug("onTracksChanged")
    }

    // Reports diagnostics first, then the user-facing error. The diagnostic code combines the
    // error code name with the innermost available message, and the redirect flag is always false
    // here. When there is no current media item, the empty URL redacts to the placeholder text.
    override fun onPlayerError(error: PlaybackException) {
        val exoCode = error.errorCodeName
        val causeMsg = error.cause?.message ?: error.message ?: "Unknown underlying exception"
        val exoMessage = "$exoCode: $causeMsg"
        logDebug("onPlayerError: errorCode=$exoCode, message=${error.message}")

        var extractedStatus = "Failed"
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) {
                extractedStatus = cause.responseCode.toString()
            }
            cause = cause.cause
        }

        val currentUrl = exoPlayer?.currentMediaItem?.localConfiguration?.uri?.toString() ?: ""
        val redactedUrl = redactUrl(currentUrl)
        onDiagnostics(extractedStatus, exoMessage, false, redactedUrl)

        val (code, messageKey, retryable) = getHttpErrorDetails(error)
        onError(code, messageKey, retryable)
        updateWakeLock(false)
        stopPolling()
    }

    // Returns (code, message key, retryable) and checks the cause chain first, where the first
    // recognised exception wins. Examples: 404 and 410 are retryable, 401 and 403 are not, a 503
    // maps to PLAYER_SERVER_ERROR and is retryable, and an unlisted status such as 429 maps to
    // PLAYER_HTTP_ERROR. DNS and timeout or connection exceptions come next. Only when the chain
    // matches nothing is errorCode consulted; anything unlisted becomes PLAYER_UNKNOWN_ERROR and
    // is retryable.
    fun getHttpErrorDetails(error: PlaybackException): Triple<String, String, Boolean> {
        var cause: Throwable? = error.cause
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) {
                val status = cause.responseCode
                return when {
                    status == 404 -> Triple("PLAYER_HTTP_404", "player_error_http_404", true)
                    status == 410 -> Triple("PLAYER_HTTP_410", "player_error_http_410", true)
                    status == 401 -> Triple("PLAYER_AUTH_REQUIRED", "player_error_auth_required", false)
                    status == 403 -> Triple("PLAYER_ACCESS_DENIED", "player_error_access_denied", false)
                    status in 500..599 -> Triple("PLAYER_SERVER_ERROR", "player_error_server_error", true)
                    else -> Triple("PLAYER_HTTP_ERROR", "player_error_http_error", true)
                }
            }
            if (cause is java.net.UnknownHostException) {
                return Triple("PLAYER_NETWORK_DNS", "player_error_network_dns", true)
            }
            if (cause is java.net.SocketTimeoutException || cause is java.net.ConnectException) {
                return Triple("PLAYER_NETWORK_TIMEOUT", "player_error_network_timeout", true)
            }
            cause = cause.cause
        }

        return when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                Triple("PLAYER_HTTP_ERROR", "player_error_http_error", true)
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                Triple("PLAYER_NETWORK_TIMEOUT", "player_error_network_timeout", true)
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
                Triple("PLAYER_DECODER_INIT", "player_error_decoder_init", false)
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ->
                Triple("PLAYER_MANIFEST_PARSE", "player_error_manifest_parse", false)
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED ->
                Triple("PLAYER_INVALID_SOURCE", "player_error_invalid_source", false)
            else -> Triple("PLAYER_UNKNOWN_ERROR", "player_error_unknown", true)
        }
    }

    // View.post runs pollProgress on the main thread, which ExoPlayer requires for reading
    // position.
    private fun startPolling() {
        if (!isPolling) {
            isPolling = true
            viewProvider()?.post(progressRunner)
        }
    }

    private fun stopPolling() {
        isPolling = false
        viewProvider()?.removeCallbacks(progressRunner)
    }

    // Reports position and duration, then reposts itself every 500 ms while the player is playing.
    // Duration is C.TIME_UNSET while unknown, so receivers must handle that negative value. Once
    // playback stops, the chain ends and isPolling is cleared, so the next startPolling can begin
    // a new one.
    private fun pollProgress() {
        if (!isPolling) return
        val player = exoPlayer ?: return
        onPositionChanged(player.currentPosition, player.duration)
        if (player.isPlaying) {
            viewProvider()?.postDelayed(progressRunner, 500L)
        } else {
            isPolling = false
        }
    }

    // The context may be the activity itself or a ContextWrapper around it, so both the context
    // and its base context are compared against the paused activity.
    override fun onActivityPaused(activity: android.app.Activity) {
        val baseCtx = (context as? android.content.ContextWrapper)?.baseContext ?: context
        if (activity == context || activity == baseCtx) {
            pause()
        }
    }

    // Stopping the owning activity fully releases the player and unregisters these callbacks, so
    // later activity events are no longer received until play(url) rebuilds the player.
    override fun onActivityStopped(activity: android.app.Activity) {
        val baseCtx = (context as? android.content.ContextWrapper)?.baseContext ?: context
        if (activity == context || activity == baseCtx) {
            release()
        }
    }
    override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) {}
    override fun onActivityStarted(activity: android.app.Activity) {}
    override fun onActivityResumed(activity: android.app.Activity) {}
    override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) {}
    override fun onActivityDestroyed(activity: android.app.Activity) {}

    // Returns one map per text track. groupIndex is the position among all groups in
    // currentTracks, not only text groups, and is exactly what selectSubtitleTrack expects. The
    // fallback label counts all text tracks listed so far; for example, an unlabeled track listed
    // third gets "Track 3". The fallback id looks like "sub_2_0".
    fun getSubtitleTracks(): List<Map<String, Any>> {
        val player = exoPlayer ?: return emptyList()
        val result = mutableListOf<Map<String, Any>>()
        val tracks = player.currentTracks
        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_TEXT) {
                val trackGroup = group.mediaTrackGroup
                val groupIndex = tracks.groups.indexOf(group)
                for (i in 0 until trackGroup.length) {
                    val format = trackGroup.getFormat(i)
                    val lang = format.language ?: "und"
                    val lbl = format.label ?: "Track ${result.size + 1}"
                    val isSelected = group.isTrackSelected(i)
                    result.add(mapOf(
                        "id" to (format.id ?: "sub_${groupIndex}_$i"),
                        "groupIndex" to groupIndex,
                        "trackIndex" to i,
                        "language" to lang,
                        "label" to lbl,
                        "isSelected" to isSelected,
                        "mimeType" to (format.sampleMimeType ?: ""),
                        "roleFlags" to format.roleFlags
                    ))
                }
            }
        }
        return result
    }

    // Re-enables the text type, which play(url) and disableSubtitles turn off, and replaces any
    // existing text override with this single track. An out-of-range groupIndex is ignored, while
    // trackIndex is passed through unchecked.
    fun selectSubtitleTrack(groupIndex: Int, trackIndex: Int) {
        val player = exoPlayer ?: return
        val tracks = player.currentTracks
        if (groupIndex in 0 until tracks.groups.size) {
            val group = tracks.groups[groupIndex]
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(
                    TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
                )
                .build()
        }
    }

    // Turns the text type off but leaves any override in place, so selectSubtitleTrack simply
    // switches subtitles back on with a new choice.
    fun disableSubtitles() {
        val player = exoPlayer ?: return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
    }

    // Built the same way as getSubtitleTracks but for audio groups, adding channelCount, which is
    // Format.NO_VALUE when the stream does not declare it.
    fun getAudioTracks(): List<Map<String, Any>> {
        val player = exoPlayer ?: return emptyList()
        val result = mutableListOf<Map<String, Any>>()
        val tracks = player.currentTracks
        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_AUDIO) {
                val trackGroup = group.mediaTrackGroup
                val groupIndex = tracks.groups.indexOf(group)
                for (i in 0 until trackGroup.length) {
                    val format = trackGroup.getFormat(i)
                    val lang = format.language ?: "und"
                    val lbl = format.label ?: "Track ${result.size + 1}"
                    val isSelected = group.isTrackSelected(i)
                    result.add(mapOf(
                        "id" to (format.id ?: "audio_${groupIndex}_$i"),
                        "groupIndex" to groupIndex,
                        "trackIndex" to i,
                        "language" to lang,
                        "label" to lbl,
                        "isSelected" to isSelected,
                        "mimeType" to (format.sampleMimeType ?: ""),
                        "roleFlags" to format.roleFlags,
                        "channelCount" to format.channelCount
                    ))
                }
            }
        }
        return result
    }

    // Replaces any existing audio override with this track. The audio type is never disabled
    // anywhere, so no re-enable step is needed here.
    fun selectAudioTrack(groupIndex: Int, trackIndex: Int) {
        val player = exoPlayer ?: return
        val tracks = player.currentTracks
        if (groupIndex in 0 until tracks.groups.size) {
            val group = tracks.groups[groupIndex]
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setOverrideForType(
                    TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
                )
                .build()
        }
    }
}
