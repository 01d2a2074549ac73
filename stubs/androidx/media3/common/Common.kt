/*
 * Stand-in for Media3's common types (androidx.media3.common), which no registry here serves:
 * media items, the player interface and its listener, playback errors, tracks and track
 * selection, with the members this project calls. ExoPlayer (androidx.media3.exoplayer) fills them.
 */
package androidx.media3.common

import android.net.Uri

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_TEXT = 3
}

class MediaItem private constructor(val localConfiguration: LocalConfiguration?) {
    class LocalConfiguration(val uri: Uri)

    companion object {
        @JvmStatic
        fun fromUri(uri: String) = MediaItem(LocalConfiguration(Uri.parse(uri)))
    }
}

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) :
    Exception(message, cause) {

    /**
     * Only these six codes have names in this stub, and any other code gives "invalid error code",
     * whereas Media3 names every error code it defines.
     */
    val errorCodeName: String
        get() = when (errorCode) {
            ERROR_CODE_IO_UNSPECIFIED -> "ERROR_CODE_IO_UNSPECIFIED"
            ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
            ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
            ERROR_CODE_IO_BAD_HTTP_STATUS -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
            ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
            ERROR_CODE_DECODER_INIT_FAILED -> "ERROR_CODE_DECODER_INIT_FAILED"
            else -> "invalid error code"
        }

    companion object {
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
        // A refused connection or an unknown host.
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
        const val ERROR_CODE_PARSING_MANIFEST_MALFORMED = 3002
        const val ERROR_CODE_DECODER_INIT_FAILED = 4001
    }
}

interface Player {
    val bufferedPosition: Long

    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onVideoSizeChanged(videoSize: VideoSize) {}
        fun onRenderedFirstFrame() {}
        fun onSurfaceSizeChanged(width: Int, height: Int) {}
        fun onTracksChanged(tracks: Tracks) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

class VideoSize(val width: Int, val height: Int)

class Format(
    val id: String?,
    val language: String?,
    val label: String?,
    val sampleMimeType: String?,
    val channelCount: Int
) {
    // Roles are not read from the media.
    val roleFlags = 0

    companion object {
        const val NO_VALUE = -1
    }
}

// Compared by identity, as overrides name the very group they pick from.
class TrackGroup(val type: Int, private val formats: List<Format>) {
    val length: Int get() = formats.size

    fun getFormat(index: Int) = formats[index]
}

class Tracks(val groups: List<Group>) {
    class Group(val mediaTrackGroup: TrackGroup, private val selected: BooleanArray) {
        val type: Int get() = mediaTrackGroup.type

        fun isTrackSelected(trackIndex: Int) = selected[trackIndex]
    }
}

class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndex: Int)

class TrackSelectionParameters private constructor(
    val disabledTrackTypes: Set<Int>,
    // One override per track type.
    val overrides: Map<Int, TrackSelectionOverride>
) {
    fun buildUpon() = Builder(disabledTrackTypes.toMutableSet(), overrides.toMutableMap())

    class Builder internal constructor(
        private val disabledTrackTypes: MutableSet<Int>,
        private val overrides: MutableMap<Int, TrackSelectionOverride>
    ) {
        fun clearOverrides() = apply { overrides.clear() }

        fun setTrackTypeDisabled(trackType: Int, disabled: Boolean) = apply {
            if (disabled) disabledTrackTypes += trackType else disabledTrackTypes -= trackType
        }

        fun setOverrideForType(override: TrackSelectionOverride) = apply {
            overrides[override.mediaTrackGroup.type] = override
        }

        fun build() = TrackSelectionParameters(disabledTrackTypes.toSet(), overrides.toMap())
    }

    companion object {
        internal val DEFAULT = TrackSelectionParameters(emptySet(), emptyMap())
    }
}
