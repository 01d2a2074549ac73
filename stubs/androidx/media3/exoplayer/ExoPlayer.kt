/*
 * Stand-in for Media3's ExoPlayer (androidx.media3.exoplayer), a player and renderer that no
 * registry here serves. It decodes and draws nothing, but prepare() really loads the current item
 * through its data sources on a worker thread, reads an HLS playlist (.m3u8) for its duration and
 * renditions, and reports states, playing, positions, tracks, loads and errors on the main thread
 * as the player does. The position runs on the main looper's clock (SystemClock.uptimeMillis).
 */
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.concurrent.thread

// Buffering is not modelled: a load completes or fails as a whole.
class DefaultLoadControl {
    class Builder {
        /**
         * The four durations are ignored in this stub, whereas Media3's builder checks them and
         * uses them to decide when to start and resume playback.
         */
        fun setBufferDurationsMs(
            minBufferMs: Int,
            maxBufferMs: Int,
            bufferForPlaybackMs: Int,
            bufferForPlaybackAfterRebufferMs: Int
        ) = this

        fun build() = DefaultLoadControl()
    }
}

class ExoPlayer private constructor(private val mediaSourceFactory: DefaultMediaSourceFactory) : Player {
    class Builder(context: Context) {
        private var mediaSourceFactory: DefaultMediaSourceFactory? = null

        /**
         * The load control is dropped in this stub, unlike Media3, which plays with the one given.
         */
        fun setLoadControl(loadControl: DefaultLoadControl) = this

        fun setMediaSourceFactory(factory: DefaultMediaSourceFactory) = apply { mediaSourceFactory = factory }

        /**
         * This stub throws without setMediaSourceFactory, while Media3's builder falls back to a
         * default media source factory.
         */
        fun build() = ExoPlayer(checkNotNull(mediaSourceFactory) { "setMediaSourceFactory is required" })
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private val analyticsListeners = mutableListOf<AnalyticsListener>()
    // Counts prepare, stop and release, so that a load that ends after one of them is dropped.
    private var loadGeneration = 0
    private var loaded = false
    private var trackGroups = emptyList<TrackGroup>()
    // The position at positionTime, an uptime; while playing it advances from there.
    private var positionMs = 0L
    private var positionTime = 0L
    private val endRunner = Runnable {
        positionMs = duration
        setState(Player.STATE_ENDED)
    }

    var currentMediaItem: MediaItem? = null
        private set
    var playbackState = Player.STATE_IDLE
        private set
    var duration = C.TIME_UNSET
        private set
    var isPlaying = false
        private set
    var currentTracks = Tracks(emptyList())
        private set
    /**
     * Any value is stored as set in this stub, while Media3 clamps the volume to the range 0 to 1.
     */
    var volume = 1f
    var playWhenReady = false
        set(value) {
            field = value
            updateIsPlaying()
        }
    var trackSelectionParameters = TrackSelectionParameters.DEFAULT
        set(value) {
            field = value
            selectTracks()
        }

    val currentPosition: Long
        get() = if (isPlaying) clamp(positionMs + SystemClock.uptimeMillis() - positionTime) else positionMs

    // A loaded item is held whole: up to its end, or up to the position where its length is unknown.
    override val bufferedPosition: Long
        get() = if (!loaded) 0 else if (duration == C.TIME_UNSET) currentPosition else duration

    fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    fun removeListener(listener: Player.Listener) {
        listeners -= listener
    }

    fun addAnalyticsListener(listener: AnalyticsListener) {
        analyticsListeners += listener
    }

    fun setMediaItem(mediaItem: MediaItem) {
        clearMediaItems()
        currentMediaItem = mediaItem
    }

    fun clearMediaItems() {
        stop()
        currentMediaItem = null
        duration = C.TIME_UNSET
        positionMs = 0
        trackGroups = emptyList()
        currentTracks = Tracks(emptyList())
    }

    fun prepare() {
        val uri = currentMediaItem?.localConfiguration?.uri ?: return
        val generation = ++loadGeneration
        setState(Player.STATE_BUFFERING)
        thread(isDaemon = true, name = "ExoPlayer:Loader") {
            val load = DefaultDataSource.Load(DataSpec(uri))
            var playlist: HlsPlaylist? = null
            val error = try {
                val data = mediaSourceFactory.dataSourceFactory.read(load)
                if (uri.path.orEmpty().endsWith(".m3u8")) playlist = HlsPlaylist.parse(String(data))
                null
            } catch (e: IOException) {
                e
            }
            handler.post { if (generation == loadGeneration) onLoadEnded(load, playlist, error) }
        }
    }

    private fun onLoadEnded(load: DefaultDataSource.Load, playlist: HlsPlaylist?, error: IOException?) {
        val eventTime = AnalyticsListener.EventTime(SystemClock.elapsedRealtime())
        val info = LoadEventInfo(load.dataSpec, load.uri)
        if (error != null) {
            analyticsListeners.toList().forEach { it.onLoadError(eventTime, info, MediaLoadData(), error, false) }
            val exception = PlaybackException("Source error", error, errorCodeOf(error))
            listeners.toList().forEach { it.onPlayerError(exception) }
            setState(Player.STATE_IDLE)
            return
        }
        analyticsListeners.toList().forEach { it.onLoadCompleted(eventTime, info, MediaLoadData()) }
        loaded = true
        duration = playlist?.durationMs ?: C.TIME_UNSET
        trackGroups = playlist?.groups.orEmpty()
        selectTracks()
        setState(Player.STATE_READY)
    }

    private fun errorCodeOf(error: IOException) = when (error) {
        is HttpDataSource.InvalidResponseCodeException -> PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
        is SocketTimeoutException -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
        is UnknownHostException, is ConnectException -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
        is HlsPlaylist.MalformedException -> PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
        else -> PlaybackException.ERROR_CODE_IO_UNSPECIFIED
    }

    // Per type: nothing when the type is disabled; else the override's track where it names one
    // of these groups; else the first audio track, and no subtitle.
    private fun selectTracks() {
        val parameters = trackSelectionParameters
        val defaultAudio = trackGroups.firstOrNull { it.type == C.TRACK_TYPE_AUDIO }
        currentTracks = Tracks(trackGroups.map { group ->
            val selected = BooleanArray(group.length)
            val override = parameters.overrides[group.type]?.takeIf { o -> trackGroups.any { it === o.mediaTrackGroup } }
            when {
                group.type in parameters.disabledTrackTypes -> {}
                override != null -> if (override.mediaTrackGroup === group && override.trackIndex in selected.indices) {
                    selected[override.trackIndex] = true
                }
                group === defaultAudio -> selected[0] = true
            }
            Tracks.Group(group, selected)
        })
        listeners.toList().forEach { it.onTracksChanged(currentTracks) }
    }

    fun play() {
        playWhenReady = true
    }

    fun pause() {
        playWhenReady = false
    }

    fun seekTo(positionMs: Long) {
        this.positionMs = clamp(positionMs)
        positionTime = SystemClock.uptimeMillis()
        if (isPlaying) scheduleEnd()
    }

    fun stop() {
        loadGeneration++
        loaded = false
        setState(Player.STATE_IDLE)
    }

    fun release() {
        stop()
        listeners.clear()
        analyticsListeners.clear()
    }

    private fun setState(state: Int) {
        if (state != playbackState) {
            playbackState = state
            listeners.toList().forEach { it.onPlaybackStateChanged(state) }
        }
        updateIsPlaying()
    }

    private fun updateIsPlaying() {
        val playing = playWhenReady && playbackState == Player.STATE_READY
        if (playing == isPlaying) return
        positionMs = currentPosition
        positionTime = SystemClock.uptimeMillis()
        isPlaying = playing
        if (playing) scheduleEnd() else handler.removeCallbacks(endRunner)
        listeners.toList().forEach { it.onIsPlayingChanged(playing) }
    }

    private fun scheduleEnd() {
        handler.removeCallbacks(endRunner)
        if (duration != C.TIME_UNSET) handler.postDelayed(endRunner, duration - positionMs)
    }

    private fun clamp(position: Long) =
        if (duration == C.TIME_UNSET) maxOf(0, position) else position.coerceIn(0, duration)
}

// What the stand-in reads of an HLS playlist: the sum of its #EXTINF durations, and its audio and
// subtitle renditions as track groups, one per GROUP-ID and type.
internal class HlsPlaylist(val durationMs: Long, val groups: List<TrackGroup>) {
    class MalformedException(message: String) : IOException(message)

    companion object {
        private val ATTRIBUTE = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)")

        fun parse(text: String): HlsPlaylist {
            val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            if (lines.firstOrNull() != "#EXTM3U") throw MalformedException("Missing #EXTM3U header")
            var seconds: Double? = null
            val renditions = LinkedHashMap<Pair<Int, String>, MutableList<Format>>()
            for (line in lines) {
                if (line.startsWith("#EXTINF:")) {
                    val segment = line.substring(8).substringBefore(',').toDoubleOrNull()
                        ?: throw MalformedException("Bad #EXTINF: $line")
                    seconds = (seconds ?: 0.0) + segment
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    val attributes = ATTRIBUTE.findAll(line.substring(13))
                        .associate { it.groupValues[1] to it.groupValues[2].removeSurrounding("\"") }
                    val (type, mimeType) = when (attributes["TYPE"]) {
                        "AUDIO" -> C.TRACK_TYPE_AUDIO to "audio/mp4a-latm"
                        "SUBTITLES" -> C.TRACK_TYPE_TEXT to "text/vtt"
                        else -> continue
                    }
                    renditions.getOrPut(type to attributes["GROUP-ID"].orEmpty()) { mutableListOf() } += Format(
                        attributes["STABLE-RENDITION-ID"],
                        attributes["LANGUAGE"],
                        attributes["NAME"],
                        mimeType,
                        attributes["CHANNELS"]?.substringBefore('/')?.toIntOrNull() ?: Format.NO_VALUE
                    )
                }
            }
            val durationMs = seconds?.let { (it * 1000).toLong() } ?: C.TIME_UNSET
            return HlsPlaylist(durationMs, renditions.map { (key, formats) -> TrackGroup(key.first, formats) })
        }
    }
}
