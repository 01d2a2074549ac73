/*
 * Stand-in for Media3's UI (androidx.media3.ui), which no registry here serves. PlayerView and
 * SubtitleView draw nothing; they keep the player, the controller flag and the subtitle styling
 * they are given, so that it can be read back.
 */
package androidx.media3.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.Player

class CaptionStyleCompat(
    val foregroundColor: Int,
    val backgroundColor: Int,
    val windowColor: Int,
    val edgeType: Int,
    val edgeColor: Int,
    val typeface: Typeface?
) {
    companion object {
        const val EDGE_TYPE_NONE = 0
        const val EDGE_TYPE_DROP_SHADOW = 2
    }
}

class SubtitleView(context: Context) : View(context) {
    var captionStyle: CaptionStyleCompat? = null
        private set
    var textSizeFraction = 0f
        private set
    var bottomPaddingFraction = 0f
        private set
    var appliesEmbeddedStyles = true
        private set
    var appliesEmbeddedFontSizes = true
        private set

    fun setStyle(style: CaptionStyleCompat) {
        captionStyle = style
    }

    fun setFractionalTextSize(fractionOfHeight: Float, ignorePadding: Boolean) {
        textSizeFraction = fractionOfHeight
    }

    fun setBottomPaddingFraction(bottomPaddingFraction: Float) {
        this.bottomPaddingFraction = bottomPaddingFraction
    }

    fun setApplyEmbeddedStyles(applyEmbeddedStyles: Boolean) {
        appliesEmbeddedStyles = applyEmbeddedStyles
    }

    fun setApplyEmbeddedFontSizes(applyEmbeddedFontSizes: Boolean) {
        appliesEmbeddedFontSizes = applyEmbeddedFontSizes
    }
}

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    var player: Player? = null
    var useController = true
    val subtitleView: SubtitleView? = SubtitleView(context).also { addView(it) }
}
