/*
 * Stand-in for Media3's AnalyticsListener (androidx.media3.exoplayer.analytics), which no registry
 * here serves. ExoPlayer reports every load here; nothing is decoded, so the decoder callbacks
 * are never made.
 */
package androidx.media3.exoplayer.analytics

import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.io.IOException

interface AnalyticsListener {
    class EventTime(val realtimeMs: Long)

    fun onLoadCompleted(eventTime: EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {}

    fun onLoadError(
        eventTime: EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {}

    fun onVideoDecoderInitialized(eventTime: EventTime, decoderName: String, initializationDurationMs: Long) {}

    fun onVideoDecoderReleased(eventTime: EventTime, decoderName: String) {}
}
