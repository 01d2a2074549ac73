/*
 * Loads a master HLS playlist with two audio and two subtitle renditions through Harness. The
 * tests check the track lists that getAudioTracks and getSubtitles return, and how
 * selectAudioTrack, selectSubtitle and disableSubtitles change which track is marked selected.
 * Group indexes in requests and replies follow the player's track groups, with the audio group
 * first because it comes first in the playlist.
 */
package com.belteto.app

import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TracksTest {
    /**
     * The second subtitle rendition has no NAME, LANGUAGE or STABLE-RENDITION-ID, which exercises
     * the fallbacks; CHANNELS gives the channel counts 2 and 6.
     */
    private val playlist = """
        #EXTM3U
        #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="English",LANGUAGE="en",CHANNELS="2",STABLE-RENDITION-ID="a-en"
        #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="Deutsch",LANGUAGE="de",CHANNELS="6",STABLE-RENDITION-ID="a-de"
        #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="subs",NAME="English CC",LANGUAGE="en",STABLE-RENDITION-ID="s-en",URI="en.m3u8"
        #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="subs",URI="xx.m3u8"
        #EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO="aud",SUBTITLES="subs"
        video.m3u8
    """.trimIndent()
    private val server = TestServer().route("/master.m3u8", 200, playlist)
    /**
     * This is built in a field initializer, so JUnit's fresh instance per test gives each test its
     * own server and a player that is already loaded and READY.
     */
    private val app = Harness().apply { play("${server.base}/master.m3u8") }
    /**
     * The same reply is expected whichever of the two indexes is missing.
     */
    private val invalid = MethodChannel.Reply(errorCode = "INVALID_ARGUMENT", errorMessage = "groupIndex and trackIndex are required")

    @After
    fun closeServer() = server.close()

    @Suppress("UNCHECKED_CAST")
    private fun tracks(method: String) = app.call(method)!!.result as List<Map<String, Any>>

    private fun selected(method: String) = tracks(method).map { it["isSelected"] }

    @Test
    fun listsAndSelectsAudioTracks() {
        // The first audio rendition is selected by default; its id comes from STABLE-RENDITION-ID
        // and its channel count from CHANNELS.
        assertEquals(
            mapOf("id" to "a-en", "groupIndex" to 0, "trackIndex" to 0, "language" to "en", "label" to "English",
                "isSelected" to true, "mimeType" to "audio/mp4a-latm", "roleFlags" to 0, "channelCount" to 2),
            tracks("getAudioTracks")[0]
        )
        assertEquals(listOf("de", 6, false), tracks("getAudioTracks")[1].let { listOf(it["language"], it["channelCount"], it["isSelected"]) })
        // Selecting group 0, track 1 moves the selection to the second audio rendition.
        assertEquals(MethodChannel.Reply(), app.call("selectAudioTrack", mapOf("groupIndex" to 0, "trackIndex" to 1)))
        assertEquals(listOf(false, true), selected("getAudioTracks"))
        assertEquals(invalid, app.call("selectAudioTrack", mapOf("groupIndex" to 0)))
    }

    @Test
    fun listsSelectsAndDisablesSubtitles() {
        // No subtitle is selected until one is asked for.
        assertEquals(listOf(false, false), selected("getSubtitles"))
        // The subtitle group has groupIndex 1 because it follows the audio group, so groupIndex
        // counts all groups, not only those of one type.
        assertEquals(listOf("s-en", 1, 0, "English CC", "text/vtt"),
            tracks("getSubtitles")[0].let { listOf(it["id"], it["groupIndex"], it["trackIndex"], it["label"], it["mimeType"]) })
        app.call("selectSubtitle", mapOf("groupIndex" to 1, "trackIndex" to 0))
        assertEquals(listOf(true, false), selected("getSubtitles"))
        // disableSubtitles clears the subtitle selection again.
        app.call("disableSubtitles")
        assertEquals(listOf(false, false), selected("getSubtitles"))
        assertEquals(invalid, app.call("selectSubtitle", mapOf("trackIndex" to 0)))
    }

    @Test
    fun givesFallbacksToARenditionWithoutNameLanguageOrId() {
        // The rendition at groupIndex 1, trackIndex 1 gets the id sub_1_1, the language und, and
        // the label Track 2, which is its track index 1 plus one.
        assertEquals(listOf("sub_1_1", "und", "Track 2"),
            tracks("getSubtitles")[1].let { listOf(it["id"], it["language"], it["label"]) })
    }
}
