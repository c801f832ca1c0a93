package com.brarerel.app

import android.Manifest
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

class CallScreenTest : AppTest() {
    private fun TileGrid.keys() = tiles.map { it.key }

    private fun grid(screen: CallActivity) = screen.window.decorView.find(TileGrid::class.java)!!

    private fun control(screen: CallActivity, text: Int) =
        screen.window.decorView.let { root ->
            val found = ArrayList<View>()
            root.findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
            found.single { it.contentDescription == screen.getString(text) }
        }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun `the call screen shows tiles for the call, its controls act on the call, stop closes it`() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val main = launch()
        page("https://voice-host.example/app")
        callMedia("""{"op":"start","video":true}""")
        await("started") { lastMedia("started") != null }
        val opened = shadowOf(main.get()).nextStartedActivity
        assertEquals(CallActivity::class.java.name, opened.component!!.className)
        val screen = track(Robolectric.buildActivity(CallActivity::class.java, opened).setup()).get()
        assertEquals(screen, CallActivity.current)
        val grid = grid(screen)
        assertEquals(listOf("local:cam"), grid.keys())

        callMedia("""{"op":"info","participants":["bob"]}""")
        callMedia("""{"op":"connect","peer":"bob"}""")
        await("the offer") { media().any { it.optString("kind") == "offer" } }
        val offer = media().last { it.optString("kind") == "offer" }.getString("sdp")
        callMedia(JSONObject().put("op", "answer").put("from", "bob").put("sdp", offer).toString())
        await("bob connected") { NativeCall.peerViews().single().state == "connected" }
        assertEquals(listOf("bob:cam", "local:cam"), grid.keys())
        // The floating preview ends above the controls, and all of them fit the screen's width.
        idle()
        val hangUp = control(screen, R.string.hangUp)
        assertTrue(grid.tiles[1].bottom <= (hangUp.parent.parent as View).top)
        assertTrue(IntArray(2).also { hangUp.getLocationOnScreen(it) }[0] + hangUp.width <= grid.width)
        assertEquals("2 people", NativeCall.status)
        callMedia("""{"op":"peerScreen","peer":"bob","sharing":true}""")
        assertEquals(listOf("bob:cam", "bob:screen", "local:cam"), grid.keys())
        grid.tiles[1].performClick()
        assertEquals("bob:screen", grid.pinnedKey)
        grid.tiles[1].performClick()
        assertEquals(null, grid.pinnedKey)

        control(screen, R.string.callMic).performClick()
        assertFalse(NativeCall.micOn)
        assertFalse(lastMedia("state")!!.getJSONObject("state").getBoolean("mic"))
        control(screen, R.string.callCamera).performClick()
        assertFalse(lastMedia("state")!!.getJSONObject("state").getBoolean("camera"))
        val speaker = AudioRouter.speakerOn
        control(screen, R.string.callSpeaker).performClick()
        assertEquals(!speaker, AudioRouter.speakerOn)

        control(screen, R.string.callAddPerson).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        (dialog.window!!.decorView.find(EditText::class.java))!!.setText("carl")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("carl", lastMedia("invite")!!.getString("to"))
        control(screen, R.string.hangUp).performClick()
        assertTrue(lastMedia("hangUp") != null)

        callMedia("""{"op":"stop"}""")
        assertTrue(screen.isFinishing)
    }

    @Test
    fun `back leaves the screen while the call goes on, and the call bar brings it back`() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = launch()
        page("https://voice-host.example/app")
        callMedia("""{"op":"start"}""")
        await("started") { lastMedia("started") != null }
        val screen = track(Robolectric.buildActivity(CallActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup())
        screen.get().onBackPressedDispatcher.onBackPressed()
        screen.pause().stop().destroy()
        assertTrue(NativeCall.active)
        val bar = main.get().window.decorView.let { root ->
            val found = ArrayList<View>()
            root.findViewsWithText(found, main.get().getString(R.string.callReturn), View.FIND_VIEWS_WITH_TEXT)
            found.single()
        }
        assertEquals(View.VISIBLE, bar.visibility)
        bar.performClick()
        assertEquals(CallActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun `the grid - one remote fills the view with a floating preview, a pin or a screen gets the spotlight, else an even grid`() {
        val context = app
        fun TileGrid.place() = apply {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
        fun grid(vararg tiles: Tile) = TileGrid(context).apply { tiles.forEach { addView(it) } }.place()
        fun tile(key: String, screen: Boolean = false, local: Boolean = false) = Tile(context, null, key, screen, local)
        fun Tile.box() = intArrayOf(left, top, right, bottom)

        val oneOnOne = grid(tile("bob:cam"), tile("local:cam", local = true))
        assertArrayEquals(intArrayOf(0, 0, 1080, 1920), oneOnOne.tiles[0].box())
        val preview = oneOnOne.tiles[1]
        assertEquals(324, preview.width)
        assertEquals(432, preview.height)
        assertEquals(1080 - 6, preview.right)

        val shared = grid(tile("bob:cam"), tile("bob:screen", screen = true), tile("local:cam", local = true))
        val spotlight = shared.tiles[1]
        assertEquals(6, spotlight.top)
        assertTrue(spotlight.height > 1400)
        assertEquals(shared.tiles[0].top, shared.tiles[2].top)
        assertTrue(shared.tiles[0].top > spotlight.bottom)
        shared.pinnedKey = "bob:cam"
        shared.place()
        assertTrue(shared.tiles[0].height > 1400)

        val five = grid(*Array(5) { tile("p$it:cam") })
        val rowTops = five.tiles.map { it.top }.distinct()
        assertEquals(3, rowTops.size)
        val last = five.tiles[4]
        assertTrue(last.left > five.tiles[0].left)
        assertTrue(kotlin.math.abs(last.left - (1080 - last.right)) <= 1)
    }
}
