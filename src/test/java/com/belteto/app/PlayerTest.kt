/*
 * Drives the player view end to end through Harness against a local TestServer that serves a
 * two-segment HLS playlist; loads run on a worker thread and are reported on the main looper. The
 * tests check the events sent to Dart (state, isPlaying, diagnostics, position, error) and the
 * replies to play, pause, stop and seek. They also cover how load failures map to error codes,
 * redirect reporting, subtitle styling, audio focus handling, and the response to the activity
 * pausing and stopping. The field initializers give each test a fresh server, which closeServer
 * closes, and audio focus requests are read from Robolectric's AudioManager shadow.
 */
package com.belteto.app

import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * The two #EXTINF entries add up to 2.0 + 1.5 = 3.5 s, which is where the 3500 ms durations
     * asserted below come from.
     */
    private val playlist = "#EXTM3U\n#EXTINF:2.0,\na.ts\n#EXTINF:1.5,\nb.ts\n#EXT-X-ENDLIST\n"
    private val server = TestServer().route("/live/tv/channel/index.m3u8", 200, playlist)
    private val url = "${server.base}/live/tv/channel/index.m3u8"
    /**
     * A getter, so each read returns the shadow's current last request and last abandoned request
     * rather than a snapshot.
     */
    private val audioFocus get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java))

    @After
    fun closeServer() = server.close()

    @Test
    fun playsAUrlWithStateDiagnosticsAndPositionEvents() {
        val app = Harness()
        // play waits until READY or an error arrives, so the states, isPlaying and diagnostics
        // below have already been delivered.
        app.play(url)
        assertEquals(listOf("BUFFERING", "READY"), app.states())
        assertEquals(true, app.isPlaying())
        assertEquals(
            listOf(mapOf("type" to "diagnostics", "httpStatus" to "200 OK", "media3Error" to "None",
                "redirected" to false, "resolvedUrl" to "${server.base}/live/***/***/index.m3u8")),
            app.eventsOf("diagnostics")
        )
        // The request must carry a browser-style User-Agent, which TestServer records from the
        // last request it served.
        assertTrue(server.lastUserAgent!!.startsWith("Mozilla/5.0"))
        // While playing, the screen is kept on and an audio focus request is held.
        assertTrue(app.playerView.keepScreenOn)
        assertNotNull(audioFocus.lastAudioFocusRequest)
        // advance moves the main looper's clock, on which the position runs; after 1000 ms the
        // position is 1000, and because the item is fully loaded, buffered equals the 3500
        // duration.
        app.advance(1000)
        assertEquals(
            mapOf("type" to "position", "position" to 1000L, "duration" to 3500L, "buffered" to 3500L),
            app.eventsOf("position").last()
        )
        // The count fixes how many position events are sent over the first 1000 ms of playback, so
        // changing the reporting interval changes it.
        assertEquals(3, app.eventsOf("position").count { it["duration"] == 3500L })
    }

    @Test
    fun playsBundledAssetsFromFlutterAssets() {
        for (asset in listOf("assets/videos/sample.m3u8", "asset:///assets/videos/sample.m3u8")) {
            val app = Harness()
            app.play(asset)
            assertEquals("READY", app.states().last())
            // The bundled sample's segments are expected to total 3.5 s as well.
            assertEquals(3500L, app.eventsOf("position").last()["duration"])
        }
    }

    @Test
    fun pausesResumesStopsSeeksAndEnds() {
        val app = Harness()
        app.play(url)
        // Pause and resume are each checked after one idle(), so the change must arrive without a
        // new load.
        app.call("pause")
        app.idle()
        assertEquals(false, app.isPlaying())
        assertFalse(app.playerView.keepScreenOn)
        // Without a url, play resumes the loaded item; a new load would need the worker thread,
        // which a single idle() does not wait for.
        app.call("play")
        app.idle()
        assertEquals(true, app.isPlaying())
        assertTrue(app.playerView.keepScreenOn)
        // Stop returns the player to IDLE, gives up audio focus and clears keepScreenOn.
        app.call("stop")
        app.idle()
        assertEquals("IDLE", app.states().last())
        assertNotNull(audioFocus.lastAbandonedAudioFocusRequest)
        assertFalse(app.playerView.keepScreenOn)

        // After a stop, a new play with a url loads the item again from the start.
        app.play(url)
        // Seeking to 3000 while playing leaves 3500 - 3000 = 500 ms before the end is posted, so
        // 499 ms later the state is still READY, and one more millisecond gives ENDED.
        assertEquals(MethodChannel.Reply(), app.call("seek", mapOf("position" to 3000)))
        // A seek without a position gets an INVALID_ARGUMENT error reply and leaves the pending
        // end untouched.
        assertEquals(
            MethodChannel.Reply(errorCode = "INVALID_ARGUMENT", errorMessage = "Position is required"),
            app.call("seek")
        )
        app.advance(499)
        assertEquals("READY", app.states().last())
        app.advance(1)
        // Reaching the end stops playing and lets the screen turn off again.
        assertEquals("ENDED", app.states().last())
        assertEquals(false, app.isPlaying())
        assertFalse(app.playerView.keepScreenOn)
    }

    @Test
    fun reportsHttpStatusRefusedConnectionAndMalformedPlaylist() {
        // /missing.m3u8 answers 404 with no body, and /bad.m3u8 answers 200 with HTML, which lacks
        // the #EXTM3U header a playlist must start with.
        server.route("/missing.m3u8", 404).route("/bad.m3u8", 200, "<html></html>")
        // Binding a ServerSocket to port 0 and closing it at once gives a local port with nothing
        // listening, so a connection to it is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val app = Harness()
        app.play("${server.base}/missing.m3u8")
        // A 404 yields two diagnostics events, the second adding the cause's message "Response
        // code: 404", followed by one recoverable error; when the load fails, the URL is reported
        // as "URL [REDACTED]" instead of masked.
        assertEquals(
            listOf(
                mapOf("type" to "diagnostics", "httpStatus" to "404", "media3Error" to "ERROR_CODE_IO_BAD_HTTP_STATUS",
                    "redirected" to false, "resolvedUrl" to "URL [REDACTED]"),
                mapOf("type" to "diagnostics", "httpStatus" to "404", "media3Error" to "ERROR_CODE_IO_BAD_HTTP_STATUS: Response code: 404",
                    "redirected" to false, "resolvedUrl" to "URL [REDACTED]"),
                mapOf("type" to "error", "code" to "PLAYER_HTTP_404", "displayKey" to "player_error_http_404", "recoverable" to true)
            ),
            app.events.filter { it["type"] == "diagnostics" || it["type"] == "error" }
        )
        // A refused connection is reported as PLAYER_NETWORK_TIMEOUT, not as a separate connection
        // error.
        app.play("http://127.0.0.1:$closedPort/a.m3u8")
        assertEquals("PLAYER_NETWORK_TIMEOUT", app.eventsOf("error").last()["code"])
        // The HTML body fails playlist parsing, which maps to PLAYER_MANIFEST_PARSE and is marked
        // not recoverable.
        app.play("${server.base}/bad.m3u8")
        assertEquals(
            mapOf("type" to "error", "code" to "PLAYER_MANIFEST_PARSE", "displayKey" to "player_error_manifest_parse", "recoverable" to false),
            app.eventsOf("error").last()
        )
        // After a failed load the player is back in IDLE.
        assertEquals("IDLE", app.states().last())
    }

    @Test
    fun mapsErrorsByCauseFirstThenByErrorCode() {
        // The player is built directly, with do-nothing callbacks, only to call
        // getHttpErrorDetails, whose result toList turns into the code, display key and
        // recoverable flag.
        val player = NexoNativePlayer(RuntimeEnvironment.getApplication(), { null }, {}, { _, _ -> }, { _, _, _ -> })
        // Each case wraps a cause in a PlaybackException with the given error code, which is
        // ERROR_CODE_IO_UNSPECIFIED unless another is named.
        fun details(cause: Throwable?, code: Int = PlaybackException.ERROR_CODE_IO_UNSPECIFIED) =
            player.getHttpErrorDetails(PlaybackException("Source error", cause, code)).toList()
        fun status(code: Int) = HttpDataSource.InvalidResponseCodeException(code, DataSpec(android.net.Uri.EMPTY))
        // Causes are looked at before the error code: a status exception gives 410 its own code,
        // gives 401 and 403 their own non-recoverable codes, and gives other statuses such as 429
        // the generic HTTP error.
        assertEquals(listOf("PLAYER_HTTP_410", "player_error_http_410", true), details(status(410)))
        assertEquals(listOf("PLAYER_AUTH_REQUIRED", "player_error_auth_required", false), details(status(401)))
        assertEquals(listOf("PLAYER_ACCESS_DENIED", "player_error_access_denied", false), details(status(403)))
        // The 503 is found even when wrapped in an IOException, so the cause chain is searched,
        // and it maps to a recoverable server error.
        assertEquals(listOf("PLAYER_SERVER_ERROR", "player_error_server_error", true), details(IOException(status(503))))
        assertEquals(listOf("PLAYER_HTTP_ERROR", "player_error_http_error", true), details(status(429)))
        // A failed host lookup and a socket timeout are recognised as causes too.
        assertEquals(listOf("PLAYER_NETWORK_DNS", "player_error_network_dns", true), details(UnknownHostException()))
        assertEquals(listOf("PLAYER_NETWORK_TIMEOUT", "player_error_network_timeout", true), details(SocketTimeoutException()))
        // Only when no cause is recognised does the error code decide: a bad HTTP status with no
        // cause gives the generic HTTP error, and a plain IOException under the timeout code gives
        // the timeout.
        assertEquals(listOf("PLAYER_HTTP_ERROR", "player_error_http_error", true),
            details(null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        assertEquals(listOf("PLAYER_NETWORK_TIMEOUT", "player_error_network_timeout", true),
            details(IOException(), PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT))
        assertEquals(listOf("PLAYER_DECODER_INIT", "player_error_decoder_init", false),
            details(null, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED))
        assertEquals(listOf("PLAYER_MANIFEST_PARSE", "player_error_manifest_parse", false),
            details(null, PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED))
        // An unspecified IO code with no cause counts as a non-recoverable invalid source; a code
        // that nothing knows, such as 9999, gives the recoverable unknown error.
        assertEquals(listOf("PLAYER_INVALID_SOURCE", "player_error_invalid_source", false), details(null))
        assertEquals(listOf("PLAYER_UNKNOWN_ERROR", "player_error_unknown", true), details(null, 9999))
    }

    @Test
    fun reportsARedirect() {
        // HttpServer matches contexts by path prefix, so any path under /old/ gets the 302 to the
        // playlist path.
        server.route("/old/", 302, location = "/live/tv/channel/index.m3u8")
        val app = Harness()
        // Exactly one diagnostics event follows the successful load; it reports the redirect but
        // keeps the requested /old/ path, masked, as resolvedUrl.
        app.play("${server.base}/old/tv/channel/index.m3u8")
        val diagnostics = app.eventsOf("diagnostics").single()
        assertEquals(true, diagnostics["redirected"])
        assertEquals("${server.base}/old/***/***/index.m3u8", diagnostics["resolvedUrl"])
    }

    @Test
    fun stylesSubtitlesFromArgumentsOrDefaults() {
        val app = Harness()
        // large, yellow and solid give yellow text on black with no edge, at a text size of 0.0533
        // × 1.25 = 0.066625 of the view.
        app.call("setSubtitleStyle", mapOf("size" to "large", "color" to "yellow", "bg" to "solid"))
        app.idle()
        val subtitles = app.playerView.subtitleView!!
        var style = subtitles.captionStyle!!
        assertEquals(listOf(Color.rgb(0xFF, 0xEE, 0x58), Color.BLACK, CaptionStyleCompat.EDGE_TYPE_NONE),
            listOf(style.foregroundColor, style.backgroundColor, style.edgeType))
        assertEquals(0.066625f, subtitles.textSizeFraction, 1e-6f)
        // The captions sit 8% above the bottom and ignore the styles and font sizes embedded in
        // the media.
        assertEquals(0.08f, subtitles.bottomPaddingFraction)
        assertFalse(subtitles.appliesEmbeddedStyles || subtitles.appliesEmbeddedFontSizes)
        // With no arguments each setting falls back to its default: white text with a drop shadow
        // on a transparent background, at 0.0533.
        app.call("setSubtitleStyle")
        app.idle()
        style = subtitles.captionStyle!!
        assertEquals(listOf(Color.WHITE, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW),
            listOf(style.foregroundColor, style.backgroundColor, style.edgeType))
        assertEquals(0.0533f, subtitles.textSizeFraction, 1e-6f)
    }

    @Test
    fun ducksPausesAndResumesOnAudioFocusChanges() {
        val app = Harness()
        app.play(url)
        // Volume and isPlaying are read straight from the player without idling the looper, so the
        // focus listener must change them synchronously.
        val player = app.playerView.player as ExoPlayer
        // The listener is taken from the focus request made by play, so calling it acts as the
        // system reporting focus changes.
        val listener = audioFocus.lastAudioFocusRequest.listener
        // A duck lowers the volume to 0.2 and a gain restores 1; a transient loss pauses, and the
        // next gain resumes.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.2f, player.volume, 1e-6f)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1f, player.volume)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(player.isPlaying)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(player.isPlaying)
        // A pause by the user after that resume is not undone by a later gain.
        app.call("pause")
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(player.isPlaying)
        // Resuming after a user pause still holds focus: none has been abandoned so far.
        app.call("play")
        assertNull(audioFocus.lastAbandonedAudioFocusRequest)
        // A permanent loss pauses and abandons focus, and a later gain no longer resumes playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(player.isPlaying)
        assertNotNull(audioFocus.lastAbandonedAudioFocusRequest)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(player.isPlaying)
    }

    @Test
    fun pausesWhenTheActivityPausesAndReleasesWhenItStops() {
        val app = Harness()
        app.play(url)
        val player = app.playerView.player as ExoPlayer
        // An activity pause only pauses playback: the item stays READY and focus is kept.
        app.activityController.pause()
        assertFalse(player.isPlaying)
        assertEquals(Player.STATE_READY, player.playbackState)
        assertNull(audioFocus.lastAbandonedAudioFocusRequest)
        // An activity stop returns the player to IDLE and gives up focus.
        app.activityController.stop()
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertNotNull(audioFocus.lastAbandonedAudioFocusRequest)
        // Unlike after release, the channel still answers after the stop, here with an empty track
        // list.
        assertEquals(MethodChannel.Reply(emptyList<Any>()), app.call("getAudioTracks"))
        // Back on screen, a new play(url) is paused again by the next activity pause.
        app.activityController.restart().resume()
        // play waits for READY again, so the player loads anew after the restart.
        app.play(url)
        assertEquals(true, app.isPlaying())
        app.activityController.pause()
        app.idle()
        assertEquals(false, app.isPlaying())
    }
}
