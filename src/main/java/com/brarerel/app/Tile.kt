/*
 * Draws one video tile: a WebRTC surface renderer for the bound track, with a colored initial
 * avatar, a centered status line and a bottom-start name pill over it. bind moves the renderer
 * between tracks as a sink and switches between video and avatar. onSizeChanged scales the avatar
 * and hides the name on small tiles. release detaches and frees the renderer, after which bind
 * does nothing. Both bind and onSizeChanged set the status offset, since the track or the size can
 * each change alone.
 */
package com.brarerel.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * One participant (or shared-screen) tile holding a [SurfaceViewRenderer]. This view only
 * attaches/detaches the renderer as a sink of the bound [VideoTrack].
 */
@SuppressLint("ViewConstructor")
class Tile(
    context: Context,
    eglContext: EglBase.Context?,
    val key: String,
    val isScreen: Boolean,
    val isLocal: Boolean,
) : FrameLayout(context) {
    /**
     * Initialized in init with the given EGL context before any other renderer call, and kept
     * hidden until a track is bound.
     */
    private val renderer = SurfaceViewRenderer(context)
    private val avatar = TextView(context)
    private val name = TextView(context)
    private val status = TextView(context)

    /**
     * Track the renderer is currently a sink of; bind compares it by identity so the same track is
     * not added again.
     */
    private var track: VideoTrack? = null
    /**
     * Last mirror flag pushed to the renderer, so setMirror runs only when it changes.
     */
    private var mirrored: Boolean = false
    /**
     * Set once by release; from then on bind and release return at once.
     */
    private var released: Boolean = false

    init {
        setBackgroundResource(R.drawable.bg_tile)
        // Clips the renderer and overlays to the background's outline.
        clipToOutline = true

        renderer.init(eglContext, null)
        renderer.setEnableHardwareScaler(true)
        renderer.setScalingType(
            if (isScreen) RendererCommon.ScalingType.SCALE_ASPECT_FIT
            else RendererCommon.ScalingType.SCALE_ASPECT_FILL,
        )
        // The local preview asks its surface to sit above other media surfaces, so it can show
        // over a remote tile when the grid floats it as a picture-in-picture.
        if (isLocal) renderer.setZOrderMediaOverlay(true)
        renderer.visibility = GONE
        addView(renderer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        avatar.gravity = Gravity.CENTER
        avatar.setTextColor(Color.WHITE)
        avatar.typeface = Typeface.DEFAULT_BOLD
        // Stays 0×0 until onSizeChanged sizes it from the tile.
        addView(avatar, LayoutParams(0, 0, Gravity.CENTER))

        status.setTextColor(0xCCFFFFFF.toInt())
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        status.gravity = Gravity.CENTER
        addView(status, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        name.setTextColor(Color.WHITE)
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        name.setBackgroundResource(R.drawable.bg_pill)
        name.maxLines = 1
        name.ellipsize = TextUtils.TruncateAt.END
        val pad = dp(8)
        name.setPadding(pad, dp(3), pad, dp(3))
        val nameLp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START)
        nameLp.setMargins(pad, pad, pad, pad)
        addView(name, nameLp)
    }

    /** Bind new state. Idempotent — safe to call on every participant update. */
    fun bind(videoTrack: VideoTrack?, label: String, initial: String, statusText: String, mirror: Boolean) {
        if (released) return
        if (videoTrack !== track) {
            // runCatching swallows failures to detach or attach. The old sink is removed before
            // the new one is added, so the renderer is not left fed by both tracks.
            track?.let { runCatching { it.removeSink(renderer) } }
            track = videoTrack
            if (videoTrack != null) {
                runCatching { videoTrack.addSink(renderer) }
            } else {
                renderer.clearImage()
            }
        }
        if (mirror != mirrored) {
            mirrored = mirror
            renderer.setMirror(mirror)
        }
        renderer.visibility = if (videoTrack != null) VISIBLE else GONE
        avatar.visibility = if (videoTrack != null) GONE else VISIBLE
        avatar.text = initial
        avatar.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // Hue comes from the key up to its first ':', so keys sharing that prefix get the same
            // color; a key with no ':' is used whole.
            setColor(colorFor(key.substringBefore(':')))
        }
        name.text = label
        status.text = statusText
        status.visibility = if (statusText.isEmpty()) GONE else VISIBLE
        // The camera may come or go with no size change, so the status offset follows it here too.
        status.translationY = if (videoTrack == null) avatar.layoutParams.height * 0.5f + dp(16) else 0f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Example: a 400×300 px tile at density 2 gives 300×0.38=114 px, inside the 56..240 px
        // clamp, and the initial is then drawn at 51.3 px.
        val avatarSize = (minOf(w, h) * 0.38f).toInt().coerceIn(dp(28), dp(120))
        avatar.layoutParams.apply {
            width = avatarSize; height = avatarSize
        }.also { avatar.layoutParams = it }
        avatar.setTextSize(TypedValue.COMPLEX_UNIT_PX, avatarSize * 0.45f)
        // At density 2 the name hides once the shorter side drops below 144 px.
        name.visibility = if (minOf(w, h) < dp(72)) GONE else VISIBLE
        // Keep the status text just under the avatar regardless of tile size.
        status.translationY = if (avatar.visibility == VISIBLE) avatarSize * 0.5f + dp(16) else 0f
    }

    fun release() {
        if (released) return
        released = true
        // Same detach as in bind; the renderer is released only after it stops being a sink.
        track?.let { runCatching { it.removeSink(renderer) } }
        track = null
        renderer.release()
    }

    /**
     * Truncates toward zero, so dp(3) at density 1.5 gives 4.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun colorFor(id: String): Int {
        var h = 0
        // String hash kept non-negative by masking the sign bit. For "ab": 97, then 97×31+98=3105,
        // and 3105 % 360 = 225 for the hue, with saturation fixed at 0.55 and value at 0.72.
        for (c in id) h = (h * 31 + c.code) and 0x7fffffff
        return Color.HSVToColor(floatArrayOf((h % 360).toFloat(), 0.55f, 0.72f))
    }
}
