/*
 * Runs MainActivity under Robolectric through Harness, which acts as the Dart side, and checks the
 * platform view that the engine creates for "nexo_player_view". The tests cover where the
 * PlayerView is placed and how it is set up, the answers on the method channel named after the
 * view id, and that "release" leaves later calls unanswered. A last test calls Helpers.m directly
 * with a string, with the activity, and with a view and an int.
 */
package com.belteto.app

import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import com.google.common.base.`Internal$$ExternalSyntheticApiModelOutline0` as Helpers
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsAndCreatesAPlayerViewWithChannelsNamedAfterItsId() {
        // Harness builds both channel names from viewId, so with 7 it talks on
        // "com.belteto.app/player_method_7" and listens on "com.belteto.app/player_event_7"; the
        // replies below only arrive if the view registered under those names.
        val app = Harness(viewId = 7)
        assertTrue(app.view is NexoPlayerView)
        val playerView = app.view.getView()
        assertTrue(playerView is PlayerView)
        assertSame(app.activity.flutterView, playerView.parent)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, playerView.layoutParams.height)
        // No built-in controller is shown, and a player is attached as soon as the view exists,
        // before any play call.
        assertFalse(app.playerView.useController)
        assertNotNull(app.playerView.player)
        // With nothing loaded, the subtitle list is an empty list, not null or an error.
        assertEquals(MethodChannel.Reply(emptyList<Any>()), app.call("getSubtitles"))
        // Stopping before any play still yields exactly one IDLE state event.
        app.call("stop")
        app.idle()
        assertEquals(listOf("IDLE"), app.states())
    }

    @Test
    fun answersAnUnknownMethodNotImplemented() {
        // A method name that the view does not handle gets a notImplemented reply, rather than an
        // error or no reply.
        assertEquals(MethodChannel.Reply(notImplemented = true), Harness().call("rewind"))
    }

    @Test
    fun releaseDisposesTheViewSoLaterCallsGetNoAnswer() {
        val app = Harness()
        // release answers with an empty success reply; afterwards no handler answers on the
        // channel, so the call returns null.
        assertEquals(MethodChannel.Reply(), app.call("release"))
        assertNull(app.call("pause"))
    }

    /**
     * Each call's result or effect is checked on the running activity and its FlutterView.
     */
    @Test
    fun helpersMakeABinderGetTheBackDispatcherAndSetAutofillImportance() {
        assertEquals("com.belteto.app.IPlayer", Helpers.m("com.belteto.app.IPlayer").interfaceDescriptor)
        val activity = Harness().activity
        assertSame(activity.onBackInvokedDispatcher, Helpers.m(activity))
        Helpers.m(activity.flutterView, View.IMPORTANT_FOR_AUTOFILL_NO)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, activity.flutterView.importantForAutofill)
    }
}
