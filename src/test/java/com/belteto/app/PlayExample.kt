package com.belteto.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The README's start command, not part of the test run: the Dart side of one play of the URL
// given as -Durl=..., printing every event and each call's reply.
@RunWith(RobolectricTestRunner::class)
class PlayExample {
    @Test
    fun play() {
        val url = checkNotNull(System.getProperty("url")) { "Give the URL to play as -Durl=..." }
        val app = Harness { println("event: $it") }
        println("play: ${app.play(url)}")
        app.advance(3000)
        val calls = listOf("getAudioTracks", "getSubtitles", "pause", "seek", "stop", "release")
        for (method in calls) {
            println("$method: ${app.call(method, mapOf("position" to 1000).takeIf { method == "seek" })}")
            app.idle()
        }
    }
}
